/*
 * Gives subclasses the application's shared FirebaseAnalytics instance and reports each resumed
 * fragment as the current screen.
 */
package com.dortazo.app.fragments;

import android.support.v4.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dortazo.app.NApplication;

/**
 * Base fragment that reports the screen being shown to Firebase Analytics.
 */

public abstract class BaseFragment extends Fragment {

    public FirebaseAnalytics getAnalytics(){
        return ((NApplication)getActivity().getApplication()).getAnalytics();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The simple class name is both the screen name and the class override, so
        // SubscribeCompleteFragment reports as SubscribeCompleteFragment.
        getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }
}
