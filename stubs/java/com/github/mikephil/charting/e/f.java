// Stand-in for MPAndroidChart's IValueFormatter (obfuscated com.github.mikephil.charting.e.f), not available here.
package com.github.mikephil.charting.e;

/** Gives the label drawn above each point. */
public interface f {
    String a(float value, com.github.mikephil.charting.d.i entry, int dataSetIndex);
}
