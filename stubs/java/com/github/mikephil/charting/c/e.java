// Stand-in for MPAndroidChart's Legend (obfuscated com.github.mikephil.charting.c.e), not available here.
package com.github.mikephil.charting.c;

public class e extends b {
}
