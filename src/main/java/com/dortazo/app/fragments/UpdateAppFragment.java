/*
 * Shows an update prompt whose Later button is hidden when the mustUpdate argument is true. Update
 * calls ContactUtils.openStoreListing. Later stores a new prompt time three days ahead and pops
 * the back stack through the UpdateApp entry. Back, handled in onKey, finishes the activity when
 * the update is required and otherwise only stores the postponed prompt time.
 */
package com.dortazo.app.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.PausableHandler;

import java.util.Calendar;

public class UpdateAppFragment extends Fragment implements View.OnClickListener, ScreenCallbacks {

    //Gui element definitions
    private Button updateButton;
    private Button laterButton;
    private PausableHandler lifecycleHandler;
    /**
     * Read from the arguments in onViewCreated, so it is false until the view exists, and onKey
     * treats the update as optional before then.
     */
    private boolean mustUpdate;

    /**
     * The flag travels in the arguments Bundle, so it survives the system recreating the fragment.
     */
    public static Fragment newInstance(boolean mustUpdate){
        Bundle bundle = new Bundle();
        bundle.putBoolean("mustUpdate", mustUpdate);
        Fragment fragment = new UpdateAppFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleHandler = new PausableHandler(Looper.myLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_update_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        applyMustUpdateState();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHandler.pause();
    }

    @Override
    public void onResume(){
        super.onResume();
        lifecycleHandler.resume();
    }

    private void bindViews(){
        updateButton = (Button) getView().findViewById(R.id.btnUpdate);
        laterButton = (Button) getView().findViewById(R.id.btnLater);

        updateButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
    }

    private void applyMustUpdateState(){
        mustUpdate = getArguments().getBoolean("mustUpdate");

        if (mustUpdate){
            laterButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnUpdate){
            //open store listing
            ContactUtils.openStoreListing(getActivity());
        }

        else if (id == R.id.btnLater){
            //postpone the update reminder by 3 days
            postponeUpdate();
            // POP_BACK_STACK_INCLUSIVE pops the entry named UpdateApp together with every entry
            // above it.
            getFragmentManager().popBackStack("UpdateApp", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void postponeUpdate(){
        AppPreferences pref = new AppPreferences(getActivity());
        //Adding 3 days to the current time
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month ends, so day 30 of a 31-day month plus 3 gives day 2 of
        // the next month.
        c.add(Calendar.DAY_OF_MONTH, 3);
        pref.setPromptUpdateDate(c.getTimeInMillis());
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Keys other than back fall through and return true. With a required update the activity
        // is finished and false is returned; otherwise the prompt time is postponed and true is
        // returned, without popping this screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if (mustUpdate){
                getActivity().finish();
                return false;
            }

            postponeUpdate();
        }

        return true;
    }
}
