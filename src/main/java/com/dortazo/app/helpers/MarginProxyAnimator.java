package com.dortazo.app.helpers;

import android.view.View;
import android.widget.FrameLayout;

// Provides getter and setter proxy methods for the top margin of a given View.
public class MarginProxyAnimator {
    private View view;

    public MarginProxyAnimator(View view) {
        this.view = view;
    }

    public int getTopMargin() {
        // Only works if the view's parent is a FrameLayout; other LayoutParams throw
        // ClassCastException.
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
    }

    public void setTopMargin(int value) {
        ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = value;
        // Changing the params in place does not trigger a relayout by itself, so the new margin
        // would not show without this.
        view.requestLayout();
    }
}
