/*
 * Supplies the fragments for the main pager, creating the call logs, blocked or contacts tab
 * through each fragment's newInstance factory. FragmentPagerAdapter calls getItem only when the
 * FragmentManager holds no fragment for that position yet. So a tab's fragment is built on first
 * need and reused afterwards.
 */
package com.dortazo.app.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dortazo.app.fragments.tabs.BlockedTabFragment;
import com.dortazo.app.fragments.tabs.CallLogsTabFragment;
import com.dortazo.app.fragments.tabs.ContactsTabFragment;
import com.dortazo.app.fragments.tabs.ProfileTabFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private Context context;

    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return CallLogsTabFragment.newInstance();
            case 1:
                return BlockedTabFragment.newInstance();
            case 2:
                return ContactsTabFragment.newInstance();
            case 3:
                return ProfileTabFragment.newInstance();
        }
        // Any position without a case yields null.
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
