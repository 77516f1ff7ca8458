// Stand-in for MPAndroidChart's IValueFormatter, not available here.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

/** Gives the label drawn above each point. */
public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex);
}
