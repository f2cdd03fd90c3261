/*
 * Shows a full-screen list of general messages read from LocalDataStore. Its own toolbar acts as
 * the activity's action bar, and an up arrow leaves the screen. The list is loaded once in
 * onViewCreated and given to GeneralMessageAdapter inside a vertical LinearLayoutManager. The up
 * arrow pops the fragment back stack. The host must be an AppCompatActivity, because the toolbar
 * setup casts to it.
 */
package com.dortazo.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dortazo.app.R;
import com.dortazo.app.adapters.GeneralMessageAdapter;
import com.dortazo.app.database.LocalDataStore;

/**
 * Lists the stored general messages (type 4 notifications), newest first.
 */
public class GeneralMessagesFragment extends BaseFragment {

    /**
     * Takes no arguments, so every instance shows the same stored data.
     */
    public static Fragment newInstance() {
        return new GeneralMessagesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment gets no menu callbacks, and the up-arrow click never reaches
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_general_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.general_messages_toolbar);
        RecyclerView messagesList = (RecyclerView) view.findViewById(R.id.lvMessages);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        messagesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The messages are read once here. Messages stored while the screen is open do not appear
        // until the view is created again.
        messagesList.setAdapter(new GeneralMessageAdapter(getActivity(), LocalDataStore.getInstance(getActivity()).getGeneralMessages(), null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled above arrives as android.R.id.home. Other items return false, so
        // the activity or other fragments may still handle them.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
