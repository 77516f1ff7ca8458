// Stand-in for MPAndroidChart's XAxis (obfuscated com.github.mikephil.charting.c.h), not available here.
package com.github.mikephil.charting.c;

public class h extends a {
}
