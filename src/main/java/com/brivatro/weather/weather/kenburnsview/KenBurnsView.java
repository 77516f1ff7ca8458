package com.brivatro.weather.weather.kenburnsview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Lock-screen background that slowly zooms in and pans across its image and back (the "Ken Burns"
 * effect). The image always covers the view; the animation runs only while attached to a window.
 */
public class KenBurnsView extends ImageView {

    private static final long CYCLE_MS = 20000;
    private static final float EXTRA_ZOOM = 0.2f;

    private final Matrix imageMatrix = new Matrix();
    private ValueAnimator animator;
    private float fraction;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateMatrix();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(CYCLE_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                updateMatrix();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /** Scales the image to cover the view, zooms by up to EXTRA_ZOOM and pans from the top-left to the bottom-right. */
    private void updateMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            // Images without a size (e.g. colours) are stretched over the view by ImageView itself.
            return;
        }
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        float scale = Math.max(vw / dw, vh / dh) * (1 + EXTRA_ZOOM * fraction);
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((vw - dw * scale) * fraction, (vh - dh * scale) * fraction);
        setImageMatrix(imageMatrix);
    }
}
