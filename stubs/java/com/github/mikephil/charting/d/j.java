// Stand-in for MPAndroidChart's LineData (obfuscated com.github.mikephil.charting.d.j), not available here: the chart's data sets and their bounds.
package com.github.mikephil.charting.d;

import com.github.mikephil.charting.g.b.e;

import java.util.List;

public class j {

    private final List<e> dataSets;
    private float xMin, xMax, yMin, yMax;

    public j(List<e> dataSets) {
        this.dataSets = dataSets;
        b();
    }

    /** setHighlightEnabled: the stand-in chart takes no touches, so nothing is highlighted anyway. */
    public void a(boolean enabled) {
    }

    /** getDataSetCount. */
    public int d() {
        return dataSets.size();
    }

    /** getDataSetByIndex. */
    public e a(int index) {
        return dataSets.get(index);
    }

    /** notifyDataChanged: recomputes the bounds after the entries changed. */
    public void b() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (e set : dataSets) {
            for (i entry : set.getEntries()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
            }
        }
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
