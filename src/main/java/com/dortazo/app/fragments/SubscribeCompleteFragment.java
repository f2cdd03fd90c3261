/*
 * Shows the screen reached after a subscription is verified. When the view is created it binds the
 * trophy image and two buttons, then asks MainActivity's static instance to refresh the profile
 * info and progress. Back pops the back stack. The other button replaces the main content with the
 * call log fragment tagged Main, reusing a fragment already registered under that tag.
 */
package com.dortazo.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.helpers.ImageLoader;

public class SubscribeCompleteFragment extends BaseFragment implements View.OnClickListener {

    private ImageView trophyImage;
    private Button backButton;
    private Button searchButton;

    public static Fragment newInstance(){
        return new SubscribeCompleteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_subscribe_complete, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding has to happen here rather than in onCreateView, because bindViews reads views
        // through getView(), which is only set once onCreateView has returned.
        bindViews();

        //Make sure profile info is updated
        MainActivity.instance.updateProfileInfo();
        MainActivity.instance.updateProfileProgress();
    }

    private void bindViews(){
        trophyImage = (ImageView) getView().findViewById(R.id.img);
        backButton = (Button) getView().findViewById(R.id.btnBack);
        searchButton = (Button) getView().findViewById(R.id.btnSearch);

        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        //load the trophy image
        ImageLoader.with(this).asDrawable().load(R.drawable.trophy).into(trophyImage);
    }

    @Override
    public void onClick(View v) {
        // Only the back and search buttons register this listener, so any id other than btnBack is
        // the search button.
        if (v.getId() == R.id.btnBack){
            getFragmentManager().popBackStack();
        }
        else{
            //go home
            Fragment fragment = getFragmentManager().findFragmentByTag("Main");
            // An existing CallLogFragment under the Main tag is put back instead of a new one, and
            // neither branch adds to the back stack.
            if (fragment != null && fragment instanceof CallLogFragment){
                getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment, "Main").commit();
            }
            else{
                fragment = CallLogFragment.newInstance();
                getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment, "Main").commit();
            }
        }
    }
}
