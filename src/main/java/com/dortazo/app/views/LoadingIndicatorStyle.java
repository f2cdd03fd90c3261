/*
 * Draws three circles spaced evenly across the bounds, and their radii swell and shrink in a
 * staggered wave driven by one looping animator. start() builds a linear 0-to-1 ValueAnimator of
 * 750 ms that repeats forever; each update stores the value in phase and calls invalidateSelf, and
 * draw() turns that phase into each dot's scale. stop() cancels the animator and drops it, so
 * isRunning() reports false and a later start() builds a fresh one. Color, alpha and color filter
 * all go to the one shared Paint.
 */
package com.dortazo.app.views;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Three dots in a row that pulse one after the other. AVLoadingIndicatorView hosts it.
 */
public class LoadingIndicatorStyle extends Drawable implements Animatable {

    private static final int DOTS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float phase;

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cell = bounds.width() / (float) DOTS;
        // The radius is 80% of half the smaller of a cell's width and the bounds' height: bounds
        // 90 by 20 give cell 30 and radius 20/2*0.8 = 8.
        float radius = Math.min(cell, bounds.height()) / 2f * 0.8f;
        float centerY = bounds.exactCenterY();

        for (int i = 0; i < DOTS; i++) {
            // Each dot runs one third of a cycle behind the one before it.
            float t = (phase + 1f - i / (float) DOTS) % 1f;
            // The scale is 1.0 at t=0, falls to 0.3 at t=0.5 and climbs back to 1.0 at t=1. At
            // phase 0 the first dot is full size and the other two (t = 2/3 and 1/3) are at about
            // 0.53.
            float scale = 0.3f + 0.7f * Math.abs(1f - 2f * t);
            canvas.drawCircle(bounds.left + cell * (i + 0.5f), centerY, radius * scale, paint);
        }
    }

    @Override
    public void start() {
        // Without this guard a second start() would orphan the running animator, and both would
        // keep invalidating.
        if (isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(750);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
