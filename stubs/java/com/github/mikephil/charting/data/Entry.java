// Stand-in for MPAndroidChart's Entry, not available here: one point.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {

    private final float x, y;

    /** The icon is not drawn by the stand-in (the only caller passes null). */
    public Entry(float x, float y, Drawable icon) {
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
