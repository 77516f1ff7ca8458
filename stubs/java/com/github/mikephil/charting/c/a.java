// Stand-in for MPAndroidChart's AxisBase (obfuscated com.github.mikephil.charting.c.a), not available here.
package com.github.mikephil.charting.c;

/** An axis: its fixed range scales the line; grid, axis line and labels are not drawn. */
public abstract class a extends b {

    private float minimum = Float.NaN, maximum = Float.NaN;

    /** setDrawGridLines (no grid is drawn). */
    public void a(boolean draw) {
    }

    /** setDrawAxisLine (no axis line is drawn). */
    public void b(boolean draw) {
    }

    /** setTextColor (no axis labels are drawn). */
    public void b(int color) {
    }

    /** setAxisMinimum. */
    public void a(float min) {
        minimum = min;
    }

    /** setAxisMaximum. */
    public void b(float max) {
        maximum = max;
    }

    /** NaN when not set: the data's own minimum is used. */
    public float getAxisMinimum() {
        return minimum;
    }

    /** NaN when not set: the data's own maximum is used. */
    public float getAxisMaximum() {
        return maximum;
    }
}
