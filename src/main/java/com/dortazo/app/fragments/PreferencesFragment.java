/*
 * Shows a settings screen whose three rows each open another screen: caller information, feedback
 * and about. onViewCreated turns on the options menu and calls initViews, which looks up the rows
 * and the toolbar and attaches one click listener per row. The toolbar's up arrow pops the back
 * stack. Each row's listener replaces the content of mainContent and records a named back stack
 * entry, so back returns here.
 */
package com.dortazo.app.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dortazo.app.R;
import com.dortazo.app.helpers.PausableHandler;

/**
 * Extends Fragment directly, unlike the other two screens here, which extend BaseFragment.
 */
public class PreferencesFragment extends Fragment {
    private ViewGroup callerIdLayout;
    private ViewGroup feedbackLayout;
    private ViewGroup aboutLayout;
    private Toolbar toolbar;
    private PausableHandler handler;

    public static Fragment newInstance() {
        return new PreferencesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new PausableHandler(Looper.myLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.prefrences, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called here, once the view exists, rather than in onCreate. It lets
        // onOptionsItemSelected handle the up arrow.
        setHasOptionsMenu(true);
        initViews();
    }

    private void initViews() {
        // These ids must exist in the prefrences layout. Otherwise findViewById returns null and
        // the setOnClickListener calls below throw.
        callerIdLayout = (ViewGroup) getView().findViewById(R.id.prefrences_caller_id_setting_layout);
        feedbackLayout = (ViewGroup) getView().findViewById(R.id.prefrences_send_feedback_layout);
        aboutLayout = (ViewGroup) getView().findViewById(R.id.prefrences_about_linear_layout);
        callerIdLayout.setOnClickListener(callerIdListener);
        feedbackLayout.setOnClickListener(feedbackListener);
        aboutLayout.setOnClickListener(aboutListener);
        toolbar = (Toolbar) getView().findViewById(R.id.prefrences_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");
    }

    View.OnClickListener callerIdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = CallerInfoFragment.newInstance();
            // replace swaps this screen out of mainContent. The CallerInformation entry lets back
            // bring it back.
            getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("CallerInformation").commit();
        }
    };
    View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = FeedbackFragment.newInstance();
            // Same pattern as the caller row, with a Feedback back stack entry.
            getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("Feedback").commit();
        }
    };
    View.OnClickListener aboutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = AboutFragment.newInstance();
            // Same pattern again, recorded under the About back stack entry.
            getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("About").commit();
        }
    };
}
