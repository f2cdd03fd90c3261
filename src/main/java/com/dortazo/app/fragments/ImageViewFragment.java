/*
 * Shows one image full screen under a toolbar titled with a name; the URL and the name come from
 * the fragment arguments. newInstance stores both under fixed keys that onViewCreated reads back.
 * The toolbar becomes the activity's action bar, and the up arrow pops the back stack. The host
 * must be an AppCompatActivity.
 */
package com.dortazo.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.ImageLoader;

/**
 * Shows a profile photo at full size, with the person's name as the toolbar title.
 */
public class ImageViewFragment extends BaseFragment {

    /**
     * The keys "imageUrl" and "name" must match the ones read in onViewCreated. Arguments survive
     * the fragment being recreated, unlike values passed to a constructor.
     */
    public static Fragment newInstance(String imageUrl, String name) {
        Fragment fragment = new ImageViewFragment();
        Bundle b = new Bundle();
        b.putString("imageUrl", imageUrl);
        b.putString("name", name);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that the up-arrow click is delivered to onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_image_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.image_view_toolbar);
        ImageView image = (ImageView) view.findViewById(R.id.imgFull);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(getArguments().getString("name"));

        // ImageLoader is bound to this fragment and fills imgFull with the image at the stored
        // URL.
        ImageLoader.with(this).load(getArguments().getString("imageUrl")).into(image);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up pops this fragment, which shows whatever screen was below it. Other items return
        // false.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }
}
