/*
 * Runs the chats screen: a ViewPager holds two pages, conversations at 0 and contacts at 1, kept
 * in step with a two-button radio group. Checking a button moves the pager, and selecting a page
 * checks the matching button and rebuilds the menu. LoadAdapterTask builds the pager adapter and
 * attaches it in onPostExecute, which also hides the progress bar. The options menu depends on the
 * static editMode flag and the current page. onKey and onComplete change the adapter's selected
 * tab in response to Back and to needsRefresh.
 */
package com.dortazo.app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dortazo.app.R;
import com.dortazo.app.adapters.ChatsPagerAdapter;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.callbacks.CompletionListener;

/**
 * Chats screen with a ViewPager fed by ChatsPagerAdapter. needsRefresh and editMode are static, so
 * every instance shares them and they outlive any one fragment.
 */
public class ChatsFragment extends Fragment implements ScreenCallbacks, CompletionListener
{
    private PausableHandler lifecycleHandler;
    private RadioGroup modeRadioGroup;
    private RadioButton contactsModeButton;
    private RadioButton conversationModeButton;
    private Animation upAnimation;
    private Animation downAnimation;
    ViewPager viewPager;
    private ProgressBar progressBar;
    private Vibrator vibrator;
    public static boolean needsRefresh;
    public static boolean editMode;
    private ChatsPagerAdapter pagerAdapter;
    private RadioGroup.OnCheckedChangeListener modeChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // The contacts button maps to page 1 and any other checked id to page 0.
            viewPager.setCurrentItem(checkedId == R.id.contacts_mode ? 1 : 0);
        }
    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            (position == 1 ? contactsModeButton : conversationModeButton).setChecked(true);
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    };
    private Toolbar toolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        lifecycleHandler = new PausableHandler(Looper.myLooper());
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The menu is cleared first so inflations don't pile up. On page 0 it uses the edit-mode
        // or search menu depending on editMode; other pages get an empty menu.
        menu.clear();

        int currentPage = viewPager.getCurrentItem();

        if (editMode)
        {
            if (currentPage == 0)
            {
                getActivity().getMenuInflater().inflate(R.menu.chats_editmode, menu);
            }
        }
        else
        {
            if (currentPage == 0)
            {
                getActivity().getMenuInflater().inflate(R.menu.chats_search_mode, menu);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }

        if (id == R.id.chats_item_delete)
        {
            // Delete switches the adapter to tab 1 and rebuilds the menu, but still returns false.
            pagerAdapter.setSelectedTab(1);
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }

        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        lifecycleHandler.pause();
    }

    @Override
    public void onResume()
    {
        // The options menu is enabled on each resume, so the menu callbacks start only once the
        // fragment is resumed.
        setHasOptionsMenu(true);
        super.onResume();
        lifecycleHandler.resume();
    }

    private void bindViews()
    {
        progressBar = (ProgressBar) getView().findViewById(R.id.progress);
        viewPager = (ViewPager) getView().findViewById(R.id.layout_list);

        // execute is called on the main thread, and onPostExecute is posted back to it, so the
        // adapter is attached only after bindViews has finished setting up the listeners.
        new LoadAdapterTask().execute();

        conversationModeButton = (RadioButton) getView().findViewById(R.id.conversation_mode);
        contactsModeButton = (RadioButton) getView().findViewById(R.id.contacts_mode);

        modeRadioGroup = (RadioGroup) getView().findViewById(R.id.radioGroup1);
        modeRadioGroup.setOnCheckedChangeListener(modeChangeListener);

        upAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_up);
        downAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_down);
        conversationModeButton.startAnimation(upAnimation);
        contactsModeButton.startAnimation(downAnimation);

        toolbar = (Toolbar) getView().findViewById(R.id.main_chating_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        toolbar.setTitle("");

        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event)
    {
        // In edit mode, Back leaves edit mode, selects tab 2, rebuilds the menu and returns false.
        // On page 1 it returns to page 0 and returns false. Every other key, including Back on
        // page 0 outside edit mode, returns true.
        if(keyCode == KeyEvent.KEYCODE_BACK && editMode)
        {
            editMode = false;
            pagerAdapter.setSelectedTab(2);
            ActivityCompat.invalidateOptionsMenu(getActivity());
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && viewPager.getCurrentItem() == 1)
        {
            viewPager.setCurrentItem(0);
            return false;
        }
        return true;
    }

    @Override
    public void onComplete()
    {
        // Acts only when needsRefresh is set: it selects tab 0 and clears the static flag, so one
        // request causes one refresh.
        if(needsRefresh)
        {
            pagerAdapter.setSelectedTab(0);
            needsRefresh = false;
        }
    }

    public class LoadAdapterTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            // Only constructing the adapter runs in doInBackground; it uses the activity's
            // fragment manager.
            pagerAdapter = new ChatsPagerAdapter(getActivity().getSupportFragmentManager());
            return null;
        }

        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // If either is still null, the method returns early and the progress bar stays
            // visible.
            if (viewPager == null || pagerAdapter == null)
                return;

            progressBar.setVisibility(View.GONE);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(0);
        }
    }
}
