/*
 * Turns horizontal flings into onSwipe callbacks that carry a direction code. A fling counts only
 * if all three hold: its vertical drift stays within twice the paging touch slop, its horizontal
 * distance exceeds that slop, and its horizontal speed exceeds the system minimum fling velocity.
 */
package com.dortazo.app.helpers;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public interface SwipeCallback {
        void onSwipe(int position);
    }

    public SwipeGestureListener(Context context, SwipeCallback listener) {
        this.listener = listener;

        ViewConfiguration configuration = ViewConfiguration.get(context);
        // The thresholds are static, so each new listener overwrites them for all instances. With
        // a scaled paging slop of 48 px, for example, the vertical limit becomes 96 px.
        pagingSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxVerticalOffset = pagingSlop * 2;
    }

    @Override
    public boolean onDown(MotionEvent startEvent) {
        // Consume the down event so the following fling is delivered
        return true;
    }

    @Override
    public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
        boolean result = false;
        try {
            // Raw screen coordinates keep the distances unaffected by any movement of the view
            // itself.
            float diffY = endEvent.getRawY() - startEvent.getRawY();

            if (Math.abs(diffY) > maxVerticalOffset) {
                // This is not a lateral swipe
                return false;
            }

            float diffX = startEvent.getRawX() - endEvent.getRawX();

            // 3: moved towards the left, 4: moved towards the right
            if (diffX > pagingSlop && Math.abs(velocityX) > minFlingVelocity) {
                listener.onSwipe(3);
            } else if (-diffX > pagingSlop && Math.abs(velocityX) > minFlingVelocity) {
                listener.onSwipe(4);
            }
        } catch (Exception readEx) {
            // Errors while reading the events are ignored
        }
        // result is never set, so false is returned on every path, including after a swipe
        // callback.
        return result;
    }

    private static int pagingSlop = 120;
    private static int maxVerticalOffset = 240;
    private static int minFlingVelocity = 200;

    private SwipeCallback listener;
}
