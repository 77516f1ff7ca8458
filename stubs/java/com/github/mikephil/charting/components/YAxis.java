// Stand-in for MPAndroidChart's YAxis, not available here.
package com.github.mikephil.charting.components;

/** The left axis's range scales the line vertically. */
public class YAxis extends AxisBase {
}
