/*
 * Settings screen for call searching. It has a master switch, a copied-numbers switch, and
 * "always"/"never" radio groups for incoming and outgoing calls. Each control writes straight into
 * AppPreferences, and refreshSettings reads the four values back to set the switches, the radio
 * buttons, and whether the options block is shown. The radio modes are stored as the checked
 * RadioButton's view id, so a saved value matches the cases in refreshSettings only while those
 * resource ids stay the same. The toolbar becomes the support action bar with an up arrow that
 * pops the back stack.
 */
package com.dortazo.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;

public class CallerInfoFragment extends BaseFragment
{
    public CallerInfoFragment()
    {
    }

    public static Fragment newInstance()
    {
        return new CallerInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before onViewCreated, so refreshSettings and every listener can use
        // it.
        prefs = new AppPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_caller_info_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Needed so onOptionsItemSelected receives the up arrow's home item.
        setHasOptionsMenu(true);
        bindViews();
        refreshSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }

        // Items other than home return false so other handlers can take them.
        return false;
    }

    private Toolbar toolbar;
    private SwitchCompat searchSwitch;
    LinearLayout searchOptionsLayout;
    private SwitchCompat copiedNumbersSwitch;
    RadioGroup incomingRadioGroup;
    private RadioButton incomingAlwaysButton;
    private RadioButton incomingNeverButton;
    RadioGroup outgoingRadioGroup;
    private RadioButton outgoingAlwaysButton;
    private RadioButton outgoingNeverButton;

    /**
     * These four fields hold the values last read from preferences; only refreshSettings writes
     * them.
     */
    private boolean copiedNumbersEnabled;
    private boolean searchEnabled;
    private int incomingSearchMode;
    private int outgoingSearchMode;

    private AppPreferences prefs;

    private void bindViews()
    {
        toolbar = (Toolbar) getView().findViewById(R.id.callerInformation_toolbar);

        copiedNumbersSwitch = (SwitchCompat) getView().findViewById(R.id.btnToggleSearchCopiedNumbers);
        // The switches use click listeners, which fire on user taps but not on setChecked, so
        // refreshSettings can set them without causing writes.
        copiedNumbersSwitch.setOnClickListener(copiedNumbersClickListener);

        searchSwitch = (SwitchCompat) getView().findViewById(R.id.btnToggleSearch);
        searchSwitch.setOnClickListener(searchToggleClickListener);

        searchOptionsLayout = (LinearLayout) getView().findViewById(R.id.call_seatting_options);

        incomingRadioGroup = (RadioGroup) getView().findViewById(R.id.inComingRadioGroup);
        incomingAlwaysButton = (RadioButton) getView().findViewById(R.id.incomingAlwaysSearch);
        incomingNeverButton = (RadioButton) getView().findViewById(R.id.incomingNeverSearch);
        // RadioGroup's checked-change listener also fires when refreshSettings calls setChecked on
        // a button, so restoring a saved mode writes the same id back and sets the text colors.
        incomingRadioGroup.setOnCheckedChangeListener(incomingCheckListener);

        outgoingRadioGroup = (RadioGroup) getView().findViewById(R.id.outGoingRadioGroup);
        outgoingAlwaysButton = (RadioButton) getView().findViewById(R.id.outGoingAlwaysSearch);
        outgoingNeverButton = (RadioButton) getView().findViewById(R.id.outGoingNeverSearch);
        outgoingRadioGroup.setOnCheckedChangeListener(outgoingCheckListener);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Clears the toolbar title so the bar shows only the up arrow.
        toolbar.setTitle("");
    }

    /**
     * If a stored mode is neither id of its group, the default branch leaves that group in
     * whatever state it already has.
     */
    private void refreshSettings(){
        searchEnabled = prefs.isEnableCallSearching();
        copiedNumbersEnabled = prefs.isEnableCallSearchingCopiedNumbers();
        outgoingSearchMode = prefs.getSearchOutgoingCallSettings();
        incomingSearchMode = prefs.getSearchIncomingCallSettings();

        if (copiedNumbersEnabled)
        {
            copiedNumbersSwitch.setChecked(true);
        }
        else
        {
            copiedNumbersSwitch.setChecked(false);
        }

        // The options block is shown only while searching is enabled.
        if (searchEnabled)
        {
            searchOptionsLayout.setVisibility(View.VISIBLE);
            searchSwitch.setChecked(true);
        }
        else
        {
            searchSwitch.setChecked(false);
            searchOptionsLayout.setVisibility(View.GONE);
        }

        switch (incomingSearchMode)
        {
            case R.id.incomingAlwaysSearch:
                incomingAlwaysButton.setChecked(true);
                break;

            case R.id.incomingNeverSearch:
                incomingNeverButton.setChecked(true);
                break;

            default:
        }

        switch (outgoingSearchMode)
        {
            case R.id.outGoingAlwaysSearch:
                outgoingAlwaysButton.setChecked(true);
                break;

            case R.id.outGoingNeverSearch:
                outgoingNeverButton.setChecked(true);
                break;

            default:
        }
    }

    private View.OnClickListener copiedNumbersClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Saves the tapped switch's new state, then refreshSettings reads it back and sets the
            // switch to the stored value.
            if (copiedNumbersSwitch.isChecked())
            {
                // enabled
                prefs.setEnableCallSearchingCopiedNumbers(true);
                refreshSettings();
            }
            else
            {
                // disabled
                prefs.setEnableCallSearchingCopiedNumbers(false);
                refreshSettings();
            }
        }
    };

    private View.OnClickListener searchToggleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // When enabling, the block is shown before the refresh. When disabling,
            // refreshSettings already hides it, and the later GONE leaves it hidden.
            if (searchSwitch.isChecked())
            {
                // got to display the search options
                prefs.setEnableCallSearching(true);
                searchOptionsLayout.setVisibility(View.VISIBLE);
                refreshSettings();
            }
            else
            {
                prefs.setEnableCallSearching(false);
                refreshSettings();
                searchOptionsLayout.setVisibility(View.GONE);
            }
        }
    };

    RadioGroup.OnCheckedChangeListener incomingCheckListener =  new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkId)
        {
            // The checked button's id is itself saved as the mode. It is -1 when the group's
            // selection is cleared, in which case it is saved but neither branch runs. The chosen
            // button's text turns white and the other's black.
            prefs.setSearchIncomingCallSettings(checkId);
            //checkId is the RadioButton selected

            if (checkId == R.id.incomingAlwaysSearch)
            {
                incomingAlwaysButton.setChecked(true);
                incomingAlwaysButton.setTextColor(Color.WHITE);
                incomingNeverButton.setChecked(false);
                incomingNeverButton.setTextColor(Color.BLACK);
            }
            else if (checkId == R.id.incomingNeverSearch)
            {
                incomingNeverButton.setChecked(true);
                incomingNeverButton.setTextColor(Color.WHITE);
                incomingAlwaysButton.setChecked(false);
                incomingAlwaysButton.setTextColor(Color.BLACK);
            }
        }
    };

    RadioGroup.OnCheckedChangeListener outgoingCheckListener =  new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkId)
        {
            //checkId is the RadioButton selected

            prefs.setSearchOutgoingCallSettings(checkId);

            // Mirrors the incoming listener. The "never" case runs on into default, which only
            // breaks.
            switch (checkId)
            {
                case R.id.outGoingAlwaysSearch:
                    outgoingAlwaysButton.setChecked(true);
                    outgoingAlwaysButton.setTextColor(Color.WHITE);
                    outgoingNeverButton.setChecked(false);
                    outgoingNeverButton.setTextColor(Color.BLACK);
                    break;

                case R.id.outGoingNeverSearch:
                    outgoingNeverButton.setChecked(true);
                    outgoingNeverButton.setTextColor(Color.WHITE);
                    outgoingAlwaysButton.setChecked(false);
                    outgoingAlwaysButton.setTextColor(Color.BLACK);

                default:
                    break;
            }
        }
    };
}
