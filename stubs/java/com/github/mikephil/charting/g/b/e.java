// Stand-in for MPAndroidChart's ILineDataSet (obfuscated com.github.mikephil.charting.g.b.e), not available here.
package com.github.mikephil.charting.g.b;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.mikephil.charting.d.i;

import java.util.List;

/** A line of points that draws itself into the chart's content area. */
public interface e {

    List<i> getEntries();

    /** Draws the set, mapping x from [xMin, xMax] and y from [yMin, yMax] onto {@code content}. */
    void draw(Canvas canvas, RectF content, float xMin, float xMax, float yMin, float yMax,
              float density, int index);
}
