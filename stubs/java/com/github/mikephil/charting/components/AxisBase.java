// Stand-in for MPAndroidChart's AxisBase, not available here.
package com.github.mikephil.charting.components;

/** An axis: its fixed range scales the line; grid, axis line and labels are not drawn. */
public abstract class AxisBase extends ComponentBase {

    private float minimum = Float.NaN, maximum = Float.NaN;

    /** No grid is drawn. */
    public void setDrawGridLines(boolean draw) {
    }

    /** No axis line is drawn. */
    public void setDrawAxisLine(boolean draw) {
    }

    /** No axis labels are drawn. */
    public void setTextColor(int color) {
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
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
