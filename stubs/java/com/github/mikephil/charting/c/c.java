// Stand-in for MPAndroidChart's Description (obfuscated com.github.mikephil.charting.c.c), not available here.
package com.github.mikephil.charting.c;

public class c extends b {
}
