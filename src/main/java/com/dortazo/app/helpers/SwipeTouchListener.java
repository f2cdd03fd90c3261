package com.dortazo.app.helpers;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a row's foreground view be dragged sideways to reveal the background view beneath it, as
 * far as the background is wide. On release the row snaps open when dragged past half of that
 * width, else it closes. Taps pass through, and touching another row closes the open one.
 * Direction 1 drags to the left; any other value drags to the right.
 */
public class SwipeTouchListener implements RecyclerView.OnItemTouchListener {

    private final int foregroundId;
    private final int backgroundId;
    private final int sign;

    private View foreground;
    private View openForeground;
    private float revealWidth;
    private float startTranslation;
    private float downX;
    private float downY;
    private boolean swiping;
    private RecyclerView recyclerView;

    public SwipeTouchListener(int foregroundId, int backgroundId, int direction) {
        this.foregroundId = foregroundId;
        this.backgroundId = backgroundId;
        this.sign = direction == 1 ? -1 : 1;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (this.recyclerView != recyclerView) {
            this.recyclerView = recyclerView;
            // A row that leaves the list (deleted or recycled) comes back closed.
            recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                    View detached = view.findViewById(foregroundId);
                    if (detached != null) {
                        detached.animate().cancel();
                        detached.setTranslationX(0);
                        if (detached == openForeground) {
                            openForeground = null;
                        }
                    }
                }
            });
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                foreground = null;

                View row = recyclerView.findChildViewUnder(downX, downY);
                if (row != null) {
                    View background = row.findViewById(backgroundId);
                    foreground = row.findViewById(foregroundId);
                    revealWidth = background != null ? background.getWidth() : 0;
                }
                if (openForeground != null && openForeground != foreground) {
                    settle(openForeground, 0);
                    openForeground = null;
                }
                if (foreground != null) {
                    startTranslation = foreground.getTranslationX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (foreground == null || revealWidth <= 0) {
                    break;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                break;
        }
        return swiping;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        if (foreground == null) {
            return;
        }
        float offset = startTranslation + event.getX() - downX;
        // Kept between closed (0) and fully open (revealWidth towards the swipe direction).
        float opened = Math.max(0, Math.min(revealWidth, offset * sign));

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                foreground.setTranslationX(opened * sign);
                break;
            case MotionEvent.ACTION_UP:
                if (opened > revealWidth / 2) {
                    settle(foreground, revealWidth * sign);
                    openForeground = foreground;
                } else {
                    settle(foreground, 0);
                    openForeground = null;
                }
                swiping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                settle(foreground, startTranslation);
                swiping = false;
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void settle(View view, float translation) {
        view.animate().translationX(translation).setDuration(150).start();
    }
}
