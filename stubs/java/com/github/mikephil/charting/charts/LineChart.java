// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), not available here: a small view that draws its data sets.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

/**
 * Draws each data set (fill, line, value labels) in the view less a 15dp margin, x over the
 * entries' range and y over the left axis's range (the data's where the axis has none). It draws
 * no description, legend, axes or grid, and takes no touches.
 */
public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** Redraws with the data's current bounds. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** No touch handling in the stand-in: dragging, scaling and pinching never happen. */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    /** No grid background is drawn. */
    public void setDrawGridBackground(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSetCount() == 0) return;
        float density = getResources().getDisplayMetrics().density;
        float margin = 15 * density;
        RectF content = new RectF(getPaddingLeft() + margin, getPaddingTop() + margin,
                getWidth() - getPaddingRight() - margin, getHeight() - getPaddingBottom() - margin);
        float yMin = Float.isNaN(axisLeft.getAxisMinimum()) ? data.getYMin() : axisLeft.getAxisMinimum();
        float yMax = Float.isNaN(axisLeft.getAxisMaximum()) ? data.getYMax() : axisLeft.getAxisMaximum();
        for (int n = 0; n < data.getDataSetCount(); n++) {
            data.getDataSetByIndex(n).draw(canvas, content, data.getXMin(), data.getXMax(), yMin, yMax, density, n);
        }
    }
}
