/*
 * Shows a list of possible phone numbers, passed in as a JSON string in the fragment arguments,
 * and opens a profile for the tapped number. newInstance stores the string under
 * possibleNumbersJson. onViewCreated then looks up the views, parses the string with Gson into
 * possibleNumbers and binds that list to the adapter, in that order. A tap reports a position
 * through the adapter's listener, and that position indexes the same parsed list.
 */
package com.dortazo.app.fragments;

import android.os.Bundle;
import android.os.Looper;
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

import com.google.gson.Gson;
import com.dortazo.app.R;
import com.dortazo.app.adapters.PossibleNumbersAdapter;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.models.PossibleNumber;

import java.util.Arrays;
import java.util.List;

public class PossibleNumbersFragment extends BaseFragment implements PossibleNumbersAdapter.ItemClickListener {
    RecyclerView numbersList;
    PossibleNumbersAdapter numbersAdapter;
    /**
     * A fixed-size list from Arrays.asList over the parsed array. It stays null when the argument
     * is missing or empty.
     */
    List<PossibleNumber> possibleNumbers;
    Toolbar toolbar;

    PausableHandler handler;

    public static Fragment newInstance(String possibleNumbersJson) {
        Fragment fragment = new PossibleNumbersFragment();
        Bundle b = new Bundle();
        b.putString("possibleNumbersJson", possibleNumbersJson);
        fragment.setArguments(b);
        return fragment;
    }

    private void parseNumbers() {
        String json = getArguments().getString("possibleNumbersJson");

        // Null or empty JSON leaves possibleNumbers null, and showNumbers then hides the list.
        if (json == null || json.length() <= 0)
            return;
        Gson gson = new Gson();
        // Gson maps a JSON array onto PossibleNumber objects; example: a two-element array yields
        // a list of size 2. Malformed JSON makes fromJson throw, and nothing here catches it.
        possibleNumbers = Arrays.asList(gson.fromJson(json, PossibleNumber[].class));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onOptionsItemSelected receive the toolbar's up arrow.
        setHasOptionsMenu(true);
        handler = new PausableHandler(Looper.myLooper());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_possible_numbers, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // parseNumbers must run before showNumbers, which reads possibleNumbers. initViews must
        // run before both, because showNumbers uses numbersList.
        parseNumbers();
        showNumbers();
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
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    private void showNumbers() {
        // An empty or missing list hides the RecyclerView and attaches no adapter.
        if (possibleNumbers == null || possibleNumbers.size() == 0) {
            numbersList.setVisibility(View.GONE);
            return;
        }

        numbersList.setVisibility(View.VISIBLE);
        numbersAdapter = new PossibleNumbersAdapter(getActivity(), possibleNumbers, this);
        numbersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        numbersList.setAdapter(numbersAdapter);

    }

    private void initViews() {
        numbersList = (RecyclerView) getView().findViewById(R.id.lvPossibleNumbers);
        toolbar = (Toolbar) getView().findViewById(R.id.other_possible_numbers_toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");
    }

    @Override
    public void onItemClick(View view, int position) {
        PossibleNumber possibleNumber = possibleNumbers.get(position);
        // The profile is looked up by dial code and number, with 0L as the first argument.
        Fragment fragment = ProfileFragment.newInstance(0L, possibleNumber.dialCode, possibleNumber.number);
        // replace takes this fragment out of mainContent. Back navigation restores it through the
        // Profile back stack entry.
        getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("Profile").commit();
    }
}
