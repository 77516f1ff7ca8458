// Stand-in for MPAndroidChart's ComponentBase (obfuscated com.github.mikephil.charting.c.b), not available here.
package com.github.mikephil.charting.c;

/** A part of the chart besides the line itself. The stand-in draws none of these parts. */
public abstract class b {

    /** setEnabled: these parts are never drawn by the stand-in, so there is nothing to switch. */
    public void c(boolean enabled) {
    }
}
