package com.brivatro.weather.forecast.channel.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun's path: a half-circle arc from sunrise (left) to sunset (right), the part already
 * travelled drawn brighter, and a filled sun dot at the progress (0 = sunrise, max = sunset).
 */
public class CircularSeekBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint passedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int max = 100;
    private int progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setColor(0x80FFFFFF);
        passedPaint.set(trackPaint);
        passedPaint.setColor(0xFFFFC107);
        sunPaint.setColor(0xFFFFC107);
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    /** Sun position, clamped to 0..max. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc fits the padded area with room for the sun dot around it.
        float dot = 6 * getResources().getDisplayMetrics().density;
        float w = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * dot;
        float h = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * dot;
        float r = Math.min(w / 2, h);
        if (r <= 0) {
            return;
        }
        float cx = getPaddingLeft() + dot + w / 2;
        float cy = getPaddingTop() + dot + (h + r) / 2;
        arcBounds.set(cx - r, cy - r, cx + r, cy + r);
        float sweep = 180f * Math.min(progress, max) / max;
        canvas.drawArc(arcBounds, 180, 180, false, trackPaint);
        canvas.drawArc(arcBounds, 180, sweep, false, passedPaint);
        double angle = Math.toRadians(180 + sweep);
        canvas.drawCircle(cx + (float) (r * Math.cos(angle)), cy + (float) (r * Math.sin(angle)), dot, sunPaint);
    }
}
