/*
 * Pages between a chat list and a friends list, two pages in all, and uses the pager's position
 * check to pass tab changes to those pages. setSelectedTab stores the tab and calls
 * notifyDataSetChanged. The pager then calls getItemPosition on each live page, which either asks
 * the page to refresh or hands it the tab index.
 */
package com.dortazo.app.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dortazo.app.callbacks.CompletionListener;
import com.dortazo.app.callbacks.KeyInterceptor;
import com.dortazo.app.fragments.ChatListFragment;
import com.dortazo.app.fragments.FriendsFragment;

/**
 * Adapter for chat and friends fragments.
 */
public class ChatsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Stays at -1 until setSelectedTab is first called.
     */
    int selectedTab = -1;

    public ChatsPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /*
     * notify the adapter that any of the tabs has been selected.
     */
    public void setSelectedTab(int currentTab) {
        this.selectedTab = currentTab;
        // Makes the pager call getItemPosition on each live fragment, and that call forwards the
        // selected tab to it.
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Tab 0 refreshes CompletionListener pages; any other value, -1 included, goes to
        // KeyInterceptor pages instead.
        if (selectedTab == 0) {
            if (object instanceof CompletionListener) {
                ((CompletionListener) object).onComplete();
            }
        } else {
            if (object instanceof KeyInterceptor) {
                ((KeyInterceptor) object).handleKey(selectedTab);
                // Reports the fragment as sitting at position 0 instead of deferring to the
                // default.
                return 0;
            }
        }
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            // Creates a new fragment each time the pager asks for this page. Positions beyond
            // getCount are never requested.
            case 0    : return new ChatListFragment();
            case 1    : return new FriendsFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem.
        return 2;
    }
}
