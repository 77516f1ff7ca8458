// Stand-in for MPAndroidChart's ComponentBase, not available here.
package com.github.mikephil.charting.components;

/** A part of the chart besides the line itself. The stand-in draws none of these parts. */
public abstract class ComponentBase {

    /** These parts are never drawn by the stand-in, so there is nothing to switch. */
    public void setEnabled(boolean enabled) {
    }
}
