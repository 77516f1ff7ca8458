// Stand-in for MPAndroidChart's Entry (obfuscated com.github.mikephil.charting.d.i), not available here: one point.
package com.github.mikephil.charting.d;

import android.graphics.drawable.Drawable;

public class i {

    private final float x, y;

    /** The icon is not drawn by the stand-in (the only caller passes null). */
    public i(float x, float y, Drawable icon) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
