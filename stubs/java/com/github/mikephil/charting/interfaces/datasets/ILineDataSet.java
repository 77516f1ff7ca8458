// Stand-in for MPAndroidChart's ILineDataSet, not available here.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** A line of points that draws itself into the chart's content area. */
public interface ILineDataSet {

    List<Entry> getEntries();

    /** Draws the set, mapping x from [xMin, xMax] and y from [yMin, yMax] onto {@code content}. */
    void draw(Canvas canvas, RectF content, float xMin, float xMax, float yMin, float yMax,
              float density, int index);
}
