// Stand-in for MPAndroidChart's YAxis (obfuscated com.github.mikephil.charting.c.i), not available here.
package com.github.mikephil.charting.c;

/** The left axis's range scales the line vertically. */
public class i extends a {
}
