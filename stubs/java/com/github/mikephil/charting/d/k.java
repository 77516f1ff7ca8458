// Stand-in for MPAndroidChart's LineDataSet (obfuscated com.github.mikephil.charting.d.k), not available here: draws one filled, labelled line.
package com.github.mikephil.charting.d;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.e.f;
import com.github.mikephil.charting.g.b.e;

import java.util.ArrayList;
import java.util.List;

public class k implements e {

    private List<i> entries;
    private int color = Color.rgb(140, 234, 255);
    private int fillColor = Color.rgb(140, 234, 255);
    private Drawable fillDrawable;
    private boolean drawCircles = true, drawFilled;
    /** In dp. */
    private float lineWidth = 1f, valueTextSize = 9f;
    private int valueTextColor = Color.BLACK;
    private f formatter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public k(List<i> entries, String label) {
        this.entries = entries != null ? entries : new ArrayList<i>();
    }

    /** setValues. */
    public void a(List<i> values) {
        entries = values != null ? values : new ArrayList<i>();
    }

    /** setDrawCircles. */
    public void b(boolean draw) {
        drawCircles = draw;
    }

    /** setDrawFilled. */
    public void c(boolean filled) {
        drawFilled = filled;
    }

    /** setColor (the line and the circles). */
    public void b(int color) {
        this.color = color;
    }

    /** setLineWidth, dp. */
    public void c(float width) {
        lineWidth = width;
    }

    /** setValueTextSize, dp. */
    public void a(float size) {
        valueTextSize = size;
    }

    /** setValueTextColor. */
    public void c(int color) {
        valueTextColor = color;
    }

    /** setValueFormatter. */
    public void a(f formatter) {
        this.formatter = formatter;
    }

    /** setFillDrawable: drawn over the content area, clipped to the area under the line. */
    public void a(Drawable drawable) {
        fillDrawable = drawable;
    }

    /** setFillColor: used when no fill drawable is set, at the library's fill alpha of 85. */
    public void g(int color) {
        fillColor = color;
    }

    @Override
    public List<i> getEntries() {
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
            i entry = entries.get(n);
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
            for (int n = 0; n < count; n++) canvas.drawCircle(px[n], py[n], radius, paint);
        }
        paint.setColor(valueTextColor);
        paint.setTextSize(valueTextSize * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int n = 0; n < count; n++) {
            i entry = entries.get(n);
            float y = entry.getY();
            String text = formatter != null ? formatter.a(y, entry, index)
                    : (y == (int) y ? String.valueOf((int) y) : String.valueOf(y));
            canvas.drawText(text, px[n], py[n] - radius * 1.75f, paint);
        }
    }
}
