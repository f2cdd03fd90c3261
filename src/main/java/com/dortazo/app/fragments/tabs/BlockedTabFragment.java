/*
 * Inflates fragment_tab_blocked and holds no arguments, state or listeners, so every instance
 * shows the same content.
 */
package com.dortazo.app.fragments.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortazo.app.R;

/**
 * Static tutorial slide shown by MainPagerAdapter.
 */
public class BlockedTabFragment extends Fragment {

    public static Fragment newInstance() {
        return new BlockedTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_tab_blocked, container, false);
    }
}
