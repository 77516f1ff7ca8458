// Stand-in for MPAndroidChart's XAxis, not available here.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
