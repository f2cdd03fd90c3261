/*
 * Shows an about screen with the app version and a card that opens the account deactivation screen
 * on top of it, and wires the toolbar's up button to pop the back stack. View setup runs in
 * onViewCreated because it looks views up through getView(), which is only available once
 * onCreateView has returned its inflated layout.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.PausableHandler;

public class AboutFragment extends Fragment {

    private TextView versionText;
    private RelativeLayout deactivationCard;
    private Toolbar toolbar;
    private PausableHandler handler;

    public static Fragment newInstance() {

        return new AboutFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the looper of the thread running onCreate, then paused and resumed in step with
        // the fragment's own onPause and onResume.
        handler = new PausableHandler(Looper.myLooper());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.about_fagment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enabling the options menu here is what routes the toolbar's up button press to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.resume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the up button is handled; returning false for any other item leaves it to the
        // activity or other fragments.
        if (item.getItemId() == android.R.id.home) {

            getFragmentManager().popBackStack();

            return true;
        }

        return false;
    }

    private void initViews() {

        deactivationCard = (RelativeLayout) getView().findViewById(R.id.deactivation_card_view);
        deactivationCard.setOnClickListener(deactivationClickListener);

        versionText = (TextView) getView().findViewById(R.id.application_version);

        // The toolbar has to be installed as the support action bar before getSupportActionBar()
        // can return it to enable the up arrow.
        toolbar = (Toolbar) getView().findViewById(R.id.about_toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitle("");

        // The placeholder in the appVersion format string is filled with a fixed literal, not a
        // value read from the installed package.
        versionText.setText(String.format(getActivity().getString(R.string.appVersion), "3.2.1"));
    }

    View.OnClickListener deactivationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Fragment deactivateFragment = DeactivateAccountFragment.newInstance();

            // The deactivation screen is added over this one rather than replacing it, so this
            // fragment's view stays alive underneath. The Deactivation back stack entry lets a
            // back press or pop remove it and reveal the about screen again. The same slide_up
            // animation is used for both entering and exiting.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_up)
                    .add(R.id.mainContent, deactivateFragment)
                    .addToBackStack("Deactivation")
                    .commit();
        }
    };
}
