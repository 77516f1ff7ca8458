// Stand-in for MPAndroidChart's LineDataSet, not available here: draws one filled, labelled line.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one line of points into the chart's content area, with an optional fill, circles and a
 * value label above each point; this stub ignores the label argument, which the library keeps for
 * the legend.
 */
public class LineDataSet implements ILineDataSet {

    private List<Entry> entries;
    private int color = Color.rgb(140, 234, 255);
    private int fillColor = Color.rgb(140, 234, 255);
    private Drawable fillDrawable;
    private boolean drawCircles = true, drawFilled;
    /** In dp. */
    private float lineWidth = 1f, valueTextSize = 9f;
    private int valueTextColor = Color.BLACK;
    private IValueFormatter formatter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<Entry>();
    }

    public void setValues(List<Entry> values) {
        entries = values != null ? values : new ArrayList<Entry>();
    }

    public void setDrawCircles(boolean draw) {
        drawCircles = draw;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    /** The line and the circles. */
    public void setColor(int color) {
        this.color = color;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        // Unlike the library, which clamps the width to 0.2–10 dp, this stub takes any value as it
        // stands.
        lineWidth = width;
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** Drawn over the content area, clipped to the area under the line. */
    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    /** Used when no fill drawable is set, at the library's fill alpha of 85. */
    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public void draw(Canvas canvas, RectF content, float xMin, float xMax, float yMin, float yMax,
                     float density, int index) {
        int count = entries.size();
        if (count == 0) return;
        float[] px = new float[count], py = new float[count];
        Path line = new Path();
        for (int n = 0; n < count; n++) {
            Entry entry = entries.get(n);
            px[n] = xMax > xMin ? content.left + (entry.getX() - xMin) / (xMax - xMin) * content.width()
                    : content.centerX();
            py[n] = yMax > yMin ? content.bottom - (entry.getY() - yMin) / (yMax - yMin) * content.height()
                    : content.centerY();
            if (n == 0) line.moveTo(px[n], py[n]);
            else line.lineTo(px[n], py[n]);
        }
        if (drawFilled) {
            Path area = new Path(line);
            area.lineTo(px[count - 1], content.bottom);
            area.lineTo(px[0], content.bottom);
            area.close();
            if (fillDrawable != null) {
                canvas.save();
                canvas.clipPath(area);
                fillDrawable.setBounds((int) content.left, (int) content.top,
                        (int) content.right, (int) content.bottom);
                fillDrawable.draw(canvas);
                canvas.restore();
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                paint.setAlpha(85);
                canvas.drawPath(area, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth * density);
        canvas.drawPath(line, paint);

        float radius = 4 * density;
        paint.setStyle(Paint.Style.FILL);
        if (drawCircles) {
            // Circles here take the line colour and a fixed radius, with no hole; the library
            // gives them their own colour and radius settings.
            for (int n = 0; n < count; n++) canvas.drawCircle(px[n], py[n], radius, paint);
        }
        paint.setColor(valueTextColor);
        paint.setTextSize(valueTextSize * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int n = 0; n < count; n++) {
            Entry entry = entries.get(n);
            float y = entry.getY();
            String text = formatter != null ? formatter.getFormattedValue(y, entry, index)
                    : (y == (int) y ? String.valueOf((int) y) : String.valueOf(y));
            canvas.drawText(text, px[n], py[n] - radius * 1.75f, paint);
        }
    }
}
