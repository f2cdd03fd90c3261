/*
 * Keeps paging state across scroll events of a NestedScrollView that wraps a list. The list's item
 * count from the layout manager tells when a page has arrived, and the scroll position tells when
 * the bottom is reached. A subclass supplies onLoadMore, which gets the next page number and the
 * current item count.
 */
package com.dortazo.app.callbacks;

import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

/**
 * The NestedScrollView form of EndlessRecyclerScrollListener: asks for the next page when the
 * scroll view reaches the bottom of its content. The first call asks for page 2.
 */
public abstract class EndlessNestedScrollListener implements NestedScrollView.OnScrollChangeListener {

    private LinearLayoutManager layoutManager;
    private int previousTotal = 0;
    /**
     * Starts true so the first scroll only records the item count; it turns false once the count
     * grows past previousTotal.
     */
    private boolean loading = true;
    private int currentPage = 1;

    public EndlessNestedScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        View child = v.getChildAt(v.getChildCount() - 1);
        if (child == null) {
            return;
        }

        int totalItemCount = layoutManager.getItemCount();

        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // The bottom is reached when scrollY covers the last child's height minus the visible
        // height; for example, 3000 px of content in a 1000 px view triggers at scrollY 2000.
        if (!loading && scrollY >= child.getMeasuredHeight() - v.getMeasuredHeight()) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
