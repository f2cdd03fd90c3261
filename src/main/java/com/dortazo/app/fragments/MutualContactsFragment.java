/*
 * Shows a list of mutual contacts decoded from a JSON array passed as an argument, and opens a
 * profile screen for the entry tapped. In onViewCreated, Gson turns the JSON into MutualContact
 * objects. When READ_CONTACTS is granted, each one gets its device contact, looked up by its full
 * international number. The list then goes to MutualContactAdapter, with this fragment as the
 * click listener. One list field serves both the adapter and onItemClick, so a clicked position
 * indexes the entry shown in that row.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.dortazo.app.adapters.MutualContactAdapter;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.models.MutualContact;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the mutual contacts passed in as a JSON array, named from the device contacts where
 * possible, and opens the profile of the one tapped.
 */
public class MutualContactsFragment extends BaseFragment implements MutualContactAdapter.MutualContactListener {
    /**
     * A fixed-size list backed by the array Gson returns. It stays null until onViewCreated runs.
     */
    private List<MutualContact> mutualContacts;

    /**
     * The raw JSON is kept in the arguments and parsed again each time the view is built.
     */
    public static Fragment newInstance(String mutualContactsJson) {
        Fragment fragment = new MutualContactsFragment();
        Bundle b = new Bundle();
        b.putString("mutualContactsJson", mutualContactsJson);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_mutual_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.mutual_contacts_toolbar);
        RecyclerView contactsList = (RecyclerView) view.findViewById(R.id.lvMutualContacts);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mutualContacts = Arrays.asList(new Gson().fromJson(getArguments().getString("mutualContactsJson"), MutualContact[].class));

        // Without the permission no lookup runs, and each contact field stays as decoded, so the
        // adapter gets entries with no device contact.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            for (MutualContact mutualContact : mutualContacts) {
                // The lookup key is "+", then the dial code, then the number: dial code 33 and
                // number 612345678 give "+33612345678".
                mutualContact.contact = ContactQueries.findContactByNumber(getActivity(), "+" + mutualContact.dialCode + mutualContact.number);
            }
        }

        contactsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        contactsList.setAdapter(new MutualContactAdapter(getActivity(), mutualContacts, this));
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
    public void onItemClick(View view, int position) {
        // position indexes the same list the adapter was given, so it matches the tapped row.
        MutualContact mutualContact = mutualContacts.get(position);
        Fragment fragment = ProfileFragment.newInstance(mutualContact.userId, mutualContact.dialCode, mutualContact.number);
        // add rather than replace keeps this list under the profile. The "Profile" back-stack
        // entry lets the back key return here.
        getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
    }
}
