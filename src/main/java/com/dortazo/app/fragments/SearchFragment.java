/*
 * Runs a search screen inside the main activity. Text typed or dialled into one input is debounced
 * by 100 ms and then searched at once in local contacts, the Dortazo API and the Facebook Graph
 * search. Each search runs as its own AsyncTask and appends its rows to one shared list, which is
 * shown through an ad-interleaving adapter. While the input is empty, a background load fills the
 * saved-history list, whose rows open a profile or can be deleted from the local store. Each task
 * registers under a label in two maps: one drives the progress bar, the other decides when the
 * single empty-result row may appear. The dial pad and soft keyboard are toggled against each
 * other, and touches on the lists or overlay hide both.
 */
package com.dortazo.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.adapters.AdInterleaveAdapter;
import com.dortazo.app.adapters.SearchHistoryAdapter;
import com.dortazo.app.adapters.SearchResultsAdapter;
import com.dortazo.app.callbacks.SearchItem;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.MatchItem;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.CallSmsHelper;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.SearchUsersResponse;
import com.dortazo.app.models.ContactProfile;
import com.dortazo.app.models.EmptySearchResult;
import com.dortazo.app.models.Match;
import com.dortazo.app.models.PhoneContact;
import com.dortazo.app.models.SearchEntry;
import com.dortazo.app.models.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Search screen that merges results from local contacts, the Dortazo API and the Facebook Graph
 * search into one list, and shows saved search history while the query is empty. The dial pad and
 * the soft keyboard take turns as the input method.
 */
public class SearchFragment extends Fragment implements TextWatcher, View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener, KeyboardVisibilityEventListener, SearchResultsAdapter.SearchItemClickListener, SearchHistoryAdapter.HistoryListener, ScreenCallbacks {
    /*Services*/
    private Unregistrar dialerHelper;

    /*DataStore*/
    private List<ContactProfile> historyItems;

    /*UI variables*/
    private final int contactResultLimit = 20;
    /**
     * This is the merged list shared by the contact, Dortazo and Facebook tasks. Rows are added in
     * the order the tasks finish, and writers lock on the list itself.
     */
    private final List<SearchItem> searchResults = new ArrayList<>();
    /**
     * Adapter over searchResults itself. The RecyclerView shows the resultsAdapter wrapper
     * instead, so every data-change notification in this class goes to the wrapper, not to this
     * adapter.
     */
    private SearchResultsAdapter resultsItemAdapter;
    private AdInterleaveAdapter resultsAdapter;
    private final int searchResultLimit = 20;
    /**
     * Page number passed to DortazoSearchTask. Both search runnables reset it to 1 before starting
     * tasks, so each new query starts from the first page.
     */
    private int currentPage = 1;
    /**
     * Latest non-empty input text, set in afterTextChanged or startSearch. The contact runnable
     * passes it as an execute argument. The Dortazo and Facebook tasks read this field directly
     * from their worker threads instead of their arguments.
     */
    private String searchQuery = "";

    private SearchHistoryAdapter historyAdapter;
    private LinearLayoutManager historyLayoutManager;
    private RecyclerView historyList;
    private RecyclerView searchResultsList;

    private LoginButton loginButton;
    private CallbackManager callbackManager;
    private ViewGroup facebookConnectLayout;
    private ViewGroup historyLayout;
    private Button clearHistoryButton;
    private ProgressBar searchProgress;
    private View mainOverlay;
    private ImageButton dialPadToggle;
    private ViewGroup dialerLayout;
    private View screenOverlay;
    /**
     * Both handlers are created with the no-argument constructor, so they post to the looper of
     * the thread that builds the fragment. Having one handler per runnable lets each pending
     * search be removed independently.
     */
    private Handler contactsHandler = new Handler();
    private Handler dortazoHandler = new Handler();
    /**
     * bindDialerViews clears this flag when an initial number is prefilled. onViewCreated checks
     * it only after bindViews, so in that case HistoryLoadTask is never started.
     */
    private boolean loadHistoryOnStart = true;
    private boolean showDialerOnStart = false;
    private String initialNumber = null;
    /**
     * Tracks the dial pad's intended state, not its animation. hideDialerView sets it false before
     * the slide-out ends.
     */
    private boolean dialerVisible = false;
    /**
     * Maps a source label to whether it is still loading. A finished label stays in the map with
     * false, so markSourceDone checks the values for any true instead of checking for an empty
     * map.
     */
    private Map<String, Boolean> loadingSources;
    /**
     * Maps a source label to whether its search is still running. Only hasActiveSource reads it,
     * for the empty-state decision. History is never written here, so a history load cannot hold
     * back the empty row.
     */
    private Map<String, Boolean> sourceStatus;
    private ViewGroup mainSearchLayout;
    /**
     * Paused in onPause and resumed in onResume. It is handed to RetrofitClient.createService each
     * time a DortazoSearchTask is built.
     */
    private PausableHandler lifecycleHandler;


    /* Dialer Buttons */
    private ImageButton backButton;
    private EditText searchInput;
    private ImageView addContactButton;
    private ViewGroup dialButton1;
    private ViewGroup dialButton2;
    private ViewGroup dialButton3;
    private ViewGroup dialButton4;
    private ViewGroup dialButton5;
    private ViewGroup dialButton6;
    private ViewGroup dialButton7;
    private ViewGroup dialButton8;
    private ViewGroup dialButton9;
    private ViewGroup dialButton0;
    private ViewGroup starButton;
    private ViewGroup hashButton;
    private ImageView closeDialerButton;
    private ImageButton callButton;
    /**
     * The most recent instance of each search task. onTextChanged and remoteSearchRunnable use
     * these references to cancel a task that is still pending or running.
     */
    private DortazoSearchTask dortazoTask;
    private ContactSearchTask contactsTask;
    private FacebookSearchTask facebookTask;


    /**
     * Stores the flag under showDialPad. readArguments reads it, and bindDialerViews then opens
     * the dial pad instead of the keyboard.
     */
    public static Fragment createWithDialPad(boolean show) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putBoolean("showDialPad", show);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the number under showNumber. bindDialerViews prefills it into the input, opens the
     * dial pad and skips the history load. Because the text watcher is attached before the
     * prefill, setting the text also schedules a search for that number.
     */
    public static Fragment createWithNumber(String s) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("showNumber", s);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, the screen loads history and opens the keyboard on start.
     */
    public static Fragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looper.myLooper() here is the main looper, because onCreate runs on the main thread.
        lifecycleHandler = new PausableHandler(Looper.myLooper());
        // Both maps are created before the view exists, so they are ready for the first task's
        // onPreExecute.
        loadingSources = new HashMap<>();
        sourceStatus = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the handler that is given to each Dortazo API client while the fragment is not in
        // the foreground.
        lifecycleHandler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHandler.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the view was never created, since registration happens in bindDialerViews.
        if (dialerHelper != null) {
            dialerHelper.unregister();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null until setupFacebookLogin has run. Forwarding the result lets the Facebook SDK
        // complete a login started through loginButton, whose fragment is set to this one.
        if (callbackManager == null) return;
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order of the steps below matters. readArguments must run before bindViews, because
        // bindDialerViews reads showDialerOnStart and initialNumber. loadHistoryOnStart is tested
        // after bindViews, because bindDialerViews may clear it.
        super.onViewCreated(view, savedInstanceState);

        // Fetch arguments from the bundle
        readArguments();

        // Bind all UI elements
        bindViews();

        if (loadHistoryOnStart) {
            // Load history from the database
            HistoryLoadTask loadHistoryTask = new HistoryLoadTask();
            // Uses the pool executor so the history load runs in parallel with the search tasks,
            // which also use the pool, instead of queueing behind them.
            loadHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only one key is honoured. If both keys are present, showDialPad wins, because showNumber is
     * read only in the else branch.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if(args.containsKey("showDialPad")){
                showDialerOnStart = args.getBoolean("showDialPad", false);
            }else if(args.containsKey("showNumber")){
                initialNumber = args.getString("showNumber");
            }

        }
    }

    private void bindViews() {
        // Initialize all views
        screenOverlay = getView().findViewById(R.id.screenOverlay);
        searchProgress = (ProgressBar) getView().findViewById(R.id.searchProgress);
        historyLayout = (ViewGroup) getView().findViewById(R.id.layoutSearchHistory);
        historyList = (RecyclerView) getView().findViewById(R.id.lvSearchHistory);
        clearHistoryButton = (Button) getView().findViewById(R.id.btnClearHistory);
        searchResultsList = (RecyclerView) getView().findViewById(R.id.lvMainSearch);
        mainSearchLayout = (ViewGroup) getView().findViewById(R.id.layoutMainSearch);
        facebookConnectLayout = (ViewGroup) getView().findViewById(R.id.layoutConnectFacebook);
        // The cast requires the host activity to be MainActivity. The bottom controls it returns
        // are hidden and shown in onVisibilityChanged.
        mainOverlay = ((MainActivity) getActivity()).getBottomControls();
        dialerLayout = (ViewGroup) getView().findViewById(R.id.layoutDialer);
        dialPadToggle = (ImageButton) getView().findViewById(R.id.dialPad);
        // dialPadToggle is bound before bindDialerViews runs, because that method sets the
        // toggle's icon.
        dialPadToggle.setOnClickListener(dialPadToggleListener);

        clearHistoryButton.setOnClickListener(this);

        // Set up the results list
        resultsItemAdapter = new SearchResultsAdapter(searchResults, getActivity(), this);
        resultsAdapter = new AdInterleaveAdapter(getContext(),
                resultsItemAdapter);
        searchResultsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchResultsList.setAdapter(resultsAdapter);

        bindDialerViews();
        // Must run after the views are bound, because the login callback hides
        // facebookConnectLayout.
        setupFacebookLogin();

        facebookConnectLayout.setOnClickListener(this);

        // Setup touch and touch key listeners that will hide the dialer
        screenOverlay.setOnTouchListener(this);
        // These touch listeners return false, so the lists still scroll and receive clicks after
        // the dialer or keyboard is hidden.
        searchResultsList.setOnTouchListener(this);
        historyList.setOnTouchListener(this);
    }

    /**
     * The LoginButton is created in code and never added to a layout. A click on the connect
     * layout calls performClick on it, and setFragment routes the login result to this fragment's
     * onActivityResult.
     */
    private void setupFacebookLogin() {
        // Set up Facebook login
        loginButton = new LoginButton(getActivity());
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends"));
        loginButton.setFragment(this);
        callbackManager = CallbackManager.Factory.create();

        // Registers on the LoginManager singleton, so any login that reports through this
        // callbackManager ends up in the callback below.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        // The cast is needed because the callback is declared with the raw
                        // FacebookCallback type.
                        LoginResult loginResult = (LoginResult) o;
                        this.handleLoginResult(loginResult);
                    }

                    public void handleLoginResult(final LoginResult loginResult) {
                        // After login, a "me" request is made with the new access token. Its
                        // callback hides the connect prompt and stores the token.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                Log.v("LoginActivity", response.toString() + " " + jsonObject);
                                try {
                                    // Set the connected button hidden
                                    facebookConnectLayout.setVisibility(ViewGroup.GONE);

                                    // Save the access token
                                    AppPreferences preferences = new AppPreferences(getActivity());
                                    Log.v("token", "tokenE " + loginResult.getAccessToken().toString());
                                    // The token is saved before the JSON check, so it is kept even
                                    // when the profile request returns no object.
                                    preferences.setFacebookAccessToken(loginResult.getAccessToken().getToken());
                                    // A failed request has no JSON object to read.
                                    if (jsonObject == null) return;
                                    // Any missing field here throws JSONException, which is caught
                                    // and printed below.
                                    String profilePicUrl = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url");
                                    String userName = jsonObject.getString("name");
                                    String userEmail = jsonObject.getString("email");
                                    String userBirthday=jsonObject.getString("birthday");
                                    String gender=jsonObject.getString("gender");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                        Bundle parameters = new Bundle();
                        // Lists the profile fields asked of the Graph API in a single request.
                        parameters.putString("fields", "id,name,email,gender,birthday ,picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Log.v("LoginActivity", "cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.v("LoginActivity", "Error logging facebook");
                    }

                }
        );

    }

    /**
     * The flag is cleared at once, before the animation ends. When the animation ends, the view is
     * set to GONE and its alpha and translation are restored, so the next show starts from a known
     * state.
     */
    private void hideDialerView(final View view) {
        dialerVisible = false;
        view.animate()
                .translationY(view.getHeight())
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        // reset the animation properties
                        view.setAlpha(1.0f);
                        view.setTranslationY(0.0f);
                    }
                });
    }

    /**
     * A view that has never been laid out has a height of 0, so sliding it in from its own height
     * would not move it. In that case the slide-in is posted to run after the next layout pass.
     */
    private void showDialerView(final View view) {
        dialerVisible = true;
        view.setVisibility(View.VISIBLE);
        // Alpha is set to 0 first, so the view does not flash in full before the slide-in starts.
        view.setAlpha(0.0f);
        if (view.getHeight() > 0)
            animateSlideIn(view);
        else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    animateSlideIn(view);
                }
            });
        }

    }

    /**
     * Starts the view one full height below its place, then animates it up into position while
     * fading it in.
     */
    private void animateSlideIn(final View view) {
        view.setTranslationY(view.getHeight());
        view.animate()
                .translationY(0)
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // reset the animation properties
                        view.setVisibility(View.VISIBLE);
                        view.setAlpha(1.0f);
                    }
                });
    }

    private void bindDialerViews() {
        // Find views by ID
        dialerLayout = (ViewGroup) getView().findViewById(R.id.layoutDialer);
        searchInput = (EditText) getView().findViewById(R.id.txtSearch);
        backButton = (ImageButton) getView().findViewById(R.id.btnBack);
        addContactButton = (ImageView) getView().findViewById(R.id.addToContact);
        dialButton1 = (ViewGroup) getView().findViewById(R.id.Button1);
        dialButton2 = (ViewGroup) getView().findViewById(R.id.Button2);
        dialButton3 = (ViewGroup) getView().findViewById(R.id.Button3);
        dialButton4 = (ViewGroup) getView().findViewById(R.id.btnNumber4);
        dialButton5 = (ViewGroup) getView().findViewById(R.id.btnNumber5);
        dialButton6 = (ViewGroup) getView().findViewById(R.id.btnNumber6);
        dialButton7 = (ViewGroup) getView().findViewById(R.id.btnNumber7);
        dialButton8 = (ViewGroup) getView().findViewById(R.id.btnNumber8);
        dialButton9 = (ViewGroup) getView().findViewById(R.id.btnNumber9);
        dialButton0 = (ViewGroup) getView().findViewById(R.id.btnNumber0);
        starButton = (ViewGroup) getView().findViewById(R.id.btnStar);
        hashButton = (ViewGroup) getView().findViewById(R.id.btnHash);
        closeDialerButton = (ImageView) getView().findViewById(R.id.btnDialerClose);
        callButton = (ImageButton) getView().findViewById(R.id.btnCall);

        // Registers this fragment for soft-keyboard visibility changes. The returned Unregistrar
        // is kept so onDestroy can remove the listener.
        dialerHelper = KeyboardVisibilityEvent.registerEventListener(getActivity(), this);

        backButton.setOnClickListener(this);
        searchInput.setOnEditorActionListener(editorActionListener);


        // Attach listeners
        searchInput.addTextChangedListener(this);
        // The fragment's own onEditorAction handles the IME search action for this field.
        searchInput.setOnEditorActionListener(this);
        callButton.setOnClickListener(dialerKeyListener);
        addContactButton.setOnClickListener(dialerKeyListener);
        dialButton1.setOnClickListener(dialerKeyListener);
        dialButton2.setOnClickListener(dialerKeyListener);
        dialButton3.setOnClickListener(dialerKeyListener);
        dialButton4.setOnClickListener(dialerKeyListener);
        dialButton5.setOnClickListener(dialerKeyListener);
        dialButton6.setOnClickListener(dialerKeyListener);
        dialButton7.setOnClickListener(dialerKeyListener);
        dialButton8.setOnClickListener(dialerKeyListener);
        dialButton9.setOnClickListener(dialerKeyListener);
        starButton.setOnClickListener(dialerKeyListener);
        dialButton0.setOnClickListener(dialerKeyListener);
        hashButton.setOnClickListener(dialerKeyListener);
        closeDialerButton.setOnClickListener(dialerKeyListener);


        // Prefill the passed number and open the dialer without loading history
        if (initialNumber != null && initialNumber.length() > 0) {
            searchInput.setText(initialNumber);
            showDialerOnStart = true;
            loadHistoryOnStart = false;
        }

        // Show the dialer if requested
        if (showDialerOnStart) {
            dialerVisible = true;
            dialerLayout.setVisibility(View.VISIBLE);
            dialPadToggle.setImageResource(R.drawable.ic_keyboard_white_24dp);
        } else {
            // Show the keyboard
            dialerVisible = false;
            dialPadToggle.setImageResource(R.drawable.ic_dialpad_white_24dp);
            dialerLayout.setVisibility(View.GONE);
            searchInput.requestFocus();
            ContactUtils.showKeyboard(getContext(), searchInput);
        }
    }


    /**
     * Handles a tap on a history row. The adapter was built over historyItems, so an adapter
     * position indexes that list directly. Type 0 opens a profile by contact ID, type 1 by user
     * ID, and type 2 opens the Facebook profile; any other type does nothing.
     */
    @Override
    public void onItemClick(View item) {
        int index;

        // Hide keyboard if shown
        ContactUtils.hideKeyboard(getContext(), searchInput);

        // Fetch item from the list according to the position
        index = historyList.getChildAdapterPosition(item);

        // If user clicks during animation there could be a conflict, ignore.
        if (index == RecyclerView.NO_POSITION) return;

        // Fetch the item
        ContactProfile searchItem = historyItems.get(index);
        if (searchItem == null) return;

        Fragment fragment;
        // Get search item type and start the relevant action
        switch (searchItem.type) {
            case 0:
                fragment = ProfileFragment.newInstanceForContact(
                        searchItem.contactID,
                        searchItem.dialCode,
                        searchItem.number
                );
                // Open the match profile view
                getFragmentManager().beginTransaction().add(R.id.mainContent,
                        fragment).addToBackStack("Profile").commit();
                break;
            case 1:
                fragment = ProfileFragment.newInstance(
                        searchItem.userId,
                        searchItem.dialCode,
                        searchItem.number
                );
                // Open the match profile view
                getFragmentManager().beginTransaction().add(R.id.mainContent,
                        fragment).addToBackStack("Profile").commit();
                break;
            case 2:
                openFacebookProfile(searchItem.facebookID);
                break;
        }
    }

    /**
     * Removes a history row. The entry's id is read from historyItems before the row is removed,
     * because removal shifts the indices of the rows after it.
     */
    @Override
    public void onDeleteClick(View item) {
        // Fetch the item position in the list
        int index = historyList.getChildAdapterPosition(item);

        // If user clicks during animation there could be a conflict, ignore.
        if (index == RecyclerView.NO_POSITION) return;

        // Get the item for id
        ContactProfile searchEntry = historyItems.get(index);
        if (searchEntry == null) return;

        // Delete the item from store
        LocalDataStore.getInstance(getContext()).deleteHistoryEntry(searchEntry.id);

        // Delete from list
        historyItems.remove(index);
        // Uses the same index as the removal, so the adapter stays in step with historyItems and
        // animates only that row.
        historyAdapter.notifyItemRemoved(index);

        // Remove the history layout if there is no history entry
        if (historyItems.isEmpty()) historyLayout.setVisibility(View.GONE);
    }

    /**
     * Every edit empties the merged list at once. The contact and remote tasks are cancelled here,
     * so a search for the old text adds no rows to the new list; the remote ones are marked done.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Cancel the current search tasks, there will be new ones in afterTextChanged
        if (contactsTask != null && (contactsTask.getStatus() == AsyncTask.Status.PENDING || contactsTask.getStatus() == AsyncTask.Status.RUNNING)) {
            contactsTask.cancel(true);
        }
        if (dortazoTask != null && (dortazoTask.getStatus() == AsyncTask.Status.PENDING || dortazoTask.getStatus() == AsyncTask.Status.RUNNING)) {
            dortazoTask.cancel(true);
            setSourceStatus("Dortazo", false);
            markSourceDone("Dortazo");
        }
        if (facebookTask != null && (facebookTask.getStatus() == AsyncTask.Status.PENDING || facebookTask.getStatus() == AsyncTask.Status.RUNNING)) {
            facebookTask.cancel(true);
            setSourceStatus("Facebook", false);
            markSourceDone("Facebook");
        }

        // Clear the search results from the list
        synchronized (searchResults) {
            searchResults.clear();
            resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors afterTextChanged but leaves the overlay alpha unchanged. Any pending runnables are
     * removed before new ones are posted, so only the last call within 100 ms starts a search.
     */
    private void startSearch(String text) {
        contactsHandler.removeCallbacks(contactsSearchRunnable);
        dortazoHandler.removeCallbacks(remoteSearchRunnable);
        if (text != null && text.length() > 0) {
            searchQuery = text;
            mainSearchLayout.setVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.GONE);
            contactsHandler.postDelayed(contactsSearchRunnable, 100);
            dortazoHandler.postDelayed(remoteSearchRunnable, 100);
        } else {
            // Empty text brings back the history list, but only when it has rows.
            if (!historyItems.isEmpty()) historyLayout.setVisibility(View.VISIBLE);
            mainSearchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs 100 ms after the last edit. The check below covers the case where the fragment has been
     * detached while the post was waiting.
     */
    private Runnable contactsSearchRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || getActivity() == null) return;

            currentPage = 1;

            // Without the contacts permission, the runnable returns before any task is created.
            // The contacts source is then never marked as loading or active, so it cannot block
            // the empty-state row.
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                return;

            // An offset of 0 starts the contact query from the beginning, with at most
            // contactResultLimit (20) rows.
            contactsTask = new ContactSearchTask(0L);
            contactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchQuery);
        }

    };

    /**
     * Any Dortazo or Facebook task that is still pending or running is cancelled before new ones
     * start, to keep older queries from adding rows to the new result list.
     */
    private Runnable remoteSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the search if the fragment is no longer attached when the delayed post fires.
            if (!isAdded() || getActivity() == null) return;

            currentPage = 1;
            if (dortazoTask != null && (dortazoTask.getStatus() == AsyncTask.Status.PENDING || dortazoTask.getStatus() == AsyncTask.Status.RUNNING)) {
                dortazoTask.cancel(true);
            }
            if (facebookTask != null && (facebookTask.getStatus() == AsyncTask.Status.PENDING || facebookTask.getStatus() == AsyncTask.Status.RUNNING)) {
                facebookTask.cancel(true);
            }
            // The Dortazo and Facebook tasks start together on the pool and run in parallel. Each
            // appends its rows to searchResults in the order the tasks finish.
            dortazoTask = new DortazoSearchTask(currentPage);
            dortazoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchQuery);
            facebookTask = new FacebookSearchTask();
            facebookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchQuery);
        }
    };

    /**
     * Debounces searching. For example, typing 'a' posts both runnables for t+100 ms, and typing
     * 'b' at t+50 removes them and reposts for t+150. As a result, one search runs, for "ab".
     */
    @Override
    public void afterTextChanged(Editable s) {
        contactsHandler.removeCallbacks(contactsSearchRunnable);
        dortazoHandler.removeCallbacks(remoteSearchRunnable);
        if (s != null && s.length() > 0) {
            // Dims the overlay to 0.2 only when it is fully clear, so any other alpha already set
            // is left as it is.
            if(screenOverlay.getAlpha() == 0.0f) screenOverlay.setAlpha(0.2f);
            searchQuery = s.toString();
            mainSearchLayout.setVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.GONE);
            contactsHandler.postDelayed(contactsSearchRunnable, 100);
            dortazoHandler.postDelayed(remoteSearchRunnable, 100);
        } else {
            // historyItems is null until HistoryLoadTask finishes, and stays null when the load
            // was skipped for a prefilled number.
            if (historyItems != null && !historyItems.isEmpty())
                historyLayout.setVisibility(View.VISIBLE);
            mainSearchLayout.setVisibility(View.GONE);
            screenOverlay.setAlpha(0.0f);
        }

    }


    /**
     * Handles a tap on a search-result row. The lock on searchResults is held for the whole
     * method, so no task can change the list between reading the row and opening its profile.
     */
    @Override
    public void onItemClick(View item, int position) {
        // Hide keyboard if shown
        ContactUtils.hideKeyboard(getContext(), searchInput);
        // Fetch item from the list according to the position
        synchronized (searchResults) {
            SearchItem searchItem = searchResults.get(position);

            // Fetch parsed number details
            int countryCode = 0;
            long nationalNumber = 0;

            Phonenumber.PhoneNumber parsedNumber;
            // The parse runs only when the row has a search number. It is assigned inside the
            // condition, so a null result skips the two lines below.
            if (searchItem.getSearchNumber() != null && searchItem.getSearchNumber().toString() != null && (parsedNumber = ContactUtils.parseNumberWithDialCode(getContext(), searchItem.getSearchNumber().number)) != null) {
                countryCode = parsedNumber.getCountryCode();
                nationalNumber = parsedNumber.getNationalNumber();
            }

            // Get search item type and start the relevant action
            if (searchItem instanceof Match) {
                Match match = (Match) searchItem;

                // Save to history
                saveHistory(
                        match.getSearchType(),
                        match.name,
                        nationalNumber,
                        match.imageUrl,
                        countryCode,
                        match.userId,
                        -1,
                        null
                );
                // The profile is given the parsed number and the match itself, so it can show the
                // match without looking it up again.
                Fragment fragment = ProfileFragment.newInstance(
                        countryCode,
                        nationalNumber,
                        new Match[]{match}
                );

                // Open the match profile view
                getFragmentManager().beginTransaction().add(R.id.mainContent,
                        fragment).addToBackStack("Profile").commit();

            } else if (searchItem instanceof PhoneContact) {
                PhoneContact contact = (PhoneContact) searchItem;

                // Save to history
                saveHistory(
                        contact.getSearchType(),
                        contact.name,
                        nationalNumber,
                        contact.getSearchImage(),
                        countryCode,
                        contact.userId,
                        contact.contactId,
                        null
                );
                Fragment fragment = ProfileFragment.newInstanceForContactUser(
                        contact.getContactId(),
                        contact.userId
                );

                // Open the match profile view
                getFragmentManager().beginTransaction().add(R.id.mainContent,
                        fragment).addToBackStack("Profile").commit();
            } else if (searchItem instanceof SearchEntry) {
                SearchEntry entry = (SearchEntry) searchItem;

                // Save to history
                saveHistory(
                        entry.getSearchType(),
                        entry.getName(),
                        nationalNumber,
                        searchItem.getSearchImage(),
                        countryCode,
                        -1,
                        -1,
                        ((SearchEntry) searchItem).getId()
                );
                openFacebookProfile(entry.getId());
            }

        }

    }

    /**
     * Handles clicks on clear-history, the Facebook connect prompt and the back button, matched by
     * view ID.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.btnClearHistory:
                LocalDataStore.getInstance(getContext()).clearHistory();
                // historyAdapter is created only when a history load returned rows. Without it,
                // only the store is cleared here.
                if (historyAdapter == null) return;
                historyItems.clear();
                historyAdapter.notifyDataSetChanged();
                historyLayout.setVisibility(View.GONE);
                break;
            case R.id.layoutConnectFacebook:
                // Starts the Facebook login flow through the hidden LoginButton. The result comes
                // back through onActivityResult to callbackManager.
                loginButton.performClick();
                break;
            case R.id.btnBack:
                if (dialerLayout != null && dialerVisible)
                    hideDialerView(dialerLayout);
                // Hide keyboard if shown
                ContactUtils.hideKeyboard(getContext(), searchInput);
                // Hides the dialer and keyboard first, then pops this fragment off the back stack.
                getFragmentManager().popBackStack();
                break;
        }

    }


    /**
     * getPackageInfo throws when the Facebook app is not installed. The catch then opens the plain
     * web URL in a browser. The catch also covers a failure of the first startActivity.
     */
    private void openFacebookProfile(String userId) {
        String strFBIdUrl = "https://www.facebook.com/" + userId;
        try {
            getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://facewebmodal/f?href=" + strFBIdUrl)));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(strFBIdUrl)));
        }
    }

    /**
     * Blocks on executeAndWait, so it must not run on the main thread; FacebookSearchTask calls it
     * from doInBackground. With redirect set to false, the Graph API returns JSON with data.url
     * instead of the image itself. Returns null on an error response or a JSON failure.
     */
    private String fetchProfilePictureUrl(final String userId) {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/" + userId + "/picture", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("type", "large");
        parameters.putBoolean("redirect", false);
        request.setParameters(parameters);
        GraphResponse response = request.executeAndWait();
        // An error response has no JSON object.
        if (response.getJSONObject() == null) return null;
        try {
            return response.getJSONObject().getJSONObject("data").getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The IME search action posts both runnables with no delay. Returning true consumes the
     * action.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            contactsHandler.post(contactsSearchRunnable);
            dortazoHandler.post(remoteSearchRunnable);
            return true;
        }
        return false;
    }


    /**
     * If the dialer is visible, hides it and clears the overlay, then returns false. Returns true
     * when there was nothing to hide.
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Hide the dialer if it is visible
        if (dialerVisible) {
            hideDialerView(dialerLayout);
            dialPadToggle.setImageResource(R.drawable.ic_dialpad_white_24dp);
            screenOverlay.setAlpha(0.0f);
            return false;
        }
        return true;
    }

    /**
     * On the first touch of a gesture, hides the dialer and the keyboard, whichever is showing.
     * Returning false lets the touched view handle the event as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (dialerVisible){
                    hideDialerView(dialerLayout);
                    screenOverlay.setAlpha(0.0f);
                }
                if (searchInput.hasFocus()) {
                    ContactUtils.hideKeyboard(getContext(), searchInput);
                    screenOverlay.setAlpha(0.0f);
                }
                break;
        }
        return false;
    }

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String text = v.getText().toString();
            startSearch(text);
            return false;
        }
    };


    /**
     * Switches between the two input methods. Opening the dial pad hides the keyboard first.
     * Closing it refocuses the input and shows the keyboard before the slide-out.
     */
    View.OnClickListener dialPadToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!dialerVisible) {
                // Hide keyboard if open
                ContactUtils.hideKeyboard(getContext(), searchInput);
                showDialerView(dialerLayout);
                dialPadToggle.setImageResource(R.drawable.ic_keyboard_white_24dp);
            } else {
                dialPadToggle.setImageResource(R.drawable.ic_dialpad_white_24dp);
                // Show keyboard again and focus the text input
                searchInput.requestFocus();
                ContactUtils.showKeyboard(getContext(), searchInput);
                hideDialerView(dialerLayout);
            }
        }
    };

    /**
     * A listener to handle clicks on dialer buttons
     */
    View.OnClickListener dialerKeyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.Button1:
                    searchInput.append("1");
                    break;
                case R.id.Button2:
                    searchInput.append("2");
                    break;
                case R.id.Button3:
                    searchInput.append("3");
                    break;
                case R.id.btnNumber4:
                    searchInput.append("4");
                    break;
                case R.id.btnNumber5:
                    searchInput.append("5");
                    break;
                case R.id.btnNumber6:
                    searchInput.append("6");
                    break;
                case R.id.btnNumber7:
                    searchInput.append("7");
                    break;
                case R.id.btnNumber8:
                    searchInput.append("8");
                    break;
                case R.id.btnNumber9:
                    searchInput.append("9");
                    break;
                case R.id.btnNumber0:
                    searchInput.append("0");
                    break;
                case R.id.btnStar:
                    searchInput.append("*");
                    break;
                case R.id.btnHash:
                    searchInput.append("#");
                    break;
                case R.id.addToContact:
                    // Opens the system insert-or-edit contact screen with the current input
                    // prefilled as the phone number.
                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(Intents.Insert.PHONE, searchInput.getText());
                    startActivity(intent);
                    break;
                case R.id.btnCall:
                    // An empty input places no call.
                    if (searchInput.getText().toString().isEmpty()) return;
                    CallSmsHelper.call(getActivity(), searchInput.getText().toString());
                    break;
                case R.id.btnDialerClose:
                    try {
                        // Sends a DEL key-down to the input, which deletes one character before
                        // the cursor, so this button acts as backspace. Any exception is ignored.
                        searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called on keyboard visibility changes. When the flag is true, the bottom controls and the
     * dialer are hidden and the toggle shows the dial-pad icon. When it is false, the controls
     * return and the overlay is cleared.
     */
    @Override
    public void onVisibilityChanged(boolean hide) {
        // Guards against a call before bindViews has fetched the bottom controls.
        if(mainOverlay == null) return;
        if (hide) {
            mainOverlay.setVisibility(View.GONE);
            dialerLayout.setVisibility(View.GONE);
            dialerVisible = false;
            dialPadToggle.setImageResource(R.drawable.ic_dialpad_white_24dp);
        } else {
            mainOverlay.setVisibility(View.VISIBLE);
            dialPadToggle.setImageResource(R.drawable.ic_keyboard_white_24dp);
            screenOverlay.setAlpha(0.0f);
        }
    }

    /**
     * Every source registers under a fixed label ("History", "ContactsHelper", "Dortazo",
     * "Facebook"). The progress bar stays visible while any label maps to true.
     */
    private void markSourceLoading(String label) {
        // Add the source to the loading sources list
        this.loadingSources.put(label, true);
        // Show progress bar
        if (this.searchProgress.getVisibility() != View.VISIBLE)
            this.searchProgress.setVisibility(View.VISIBLE);

    }

    /**
     * Example: with Dortazo and Facebook both loading, marking Dortazo done leaves Facebook true,
     * so the bar stays visible. When Facebook is then marked done, no value is true and the bar
     * becomes INVISIBLE, which keeps its layout space.
     */
    private void markSourceDone(String label) {
        // Remove the source from the loading sources list
        this.loadingSources.put(label, false);
        // Hide progress bar if this was the last source
        if (!this.loadingSources.values().contains(true))
            this.searchProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Records whether a source's search is still running. Each task sets it true in onPreExecute
     * and false in onPostExecute, before it calls showEmptyState.
     */
    private void setSourceStatus(String label, boolean status) {
        this.sourceStatus.put(label, status);
    }

    /**
     * True while any source still counts as running, which holds back the empty-state row.
     */
    private boolean hasActiveSource() {
        return this.sourceStatus.values().contains(true);
    }

    /**
     * The placeholder row is added only when no source is still running and nothing has been
     * appended. For example, if contacts finish with no rows while Dortazo is still running,
     * nothing is added yet. When Dortazo then also finishes empty, the single EmptySearchResult row
     * appears.
     */
    private synchronized void showEmptyState() {
        if (!this.hasActiveSource() && this.searchResults.size() == 0) {
            this.searchResults.add(new EmptySearchResult());
            this.resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes one history row. number is the national number and countryCode is the dial code, both
     * 0 when the number could not be parsed. -1 marks an absent user or contact ID.
     */
    private void saveHistory(int searchType, String name, long number, String image, long countryCode, long userId, long contactId, String thirdPartyId) {
        // Save to history
        LocalDataStore.getInstance(getActivity()).insertHistory(
                searchType,
                name,
                number,
                image,
                countryCode,
                userId,
                contactId,
                thirdPartyId
        );
    }

    /**
     * Loads saved history on a pool thread and then builds the history list on the main thread. It
     * shows the history only when at least one row exists.
     */
    private class HistoryLoadTask extends AsyncTask<Integer, Void, List<ContactProfile>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            markSourceLoading("History");
        }

        @Override
        protected List<ContactProfile> doInBackground(Integer... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            return LocalDataStore.getInstance(getActivity()).getHistory();
        }


        @Override
        protected void onPostExecute(List<ContactProfile> historyItems) {
            super.onPostExecute(historyItems);
            // Stops the UI work when the fragment is no longer attached, since the views and the
            // activity may be gone.
            if (!isAdded() || getActivity() == null) return;
            markSourceDone("History");

            // The adapter below is built over this fresh copy, so deletes and clears through
            // historyItems change the list the adapter shows.
            SearchFragment.this.historyItems = new ArrayList<>();
            // Copy the loaded items
            SearchFragment.this.historyItems.addAll(historyItems);

            if (SearchFragment.this.historyItems == null || SearchFragment.this.historyItems.size() == 0) {
                // With no history, both the header layout and the list are hidden, and no adapter
                // is created.
                SearchFragment.this.historyLayout.setVisibility(View.GONE);
                SearchFragment.this.historyList.setVisibility(View.GONE);
                return;
            }
            SearchFragment.this.historyList.setVisibility(View.VISIBLE);
            // Show the history layout
            historyLayout.setVisibility(View.VISIBLE);

            // Construct the items layout
            historyLayoutManager = new LinearLayoutManager(getActivity());
            // Specify an adapter
            historyAdapter = new SearchHistoryAdapter(SearchFragment.this.historyItems, getActivity(),
                    SearchFragment.this);
            historyList.setLayoutManager(new LinearLayoutManager(getActivity()));
            historyList.setAdapter(historyAdapter);
        }
    }

    private class ContactSearchTask extends AsyncTask<String, Void, List<PhoneContact>> {

        /**
         * The starting contact ID passed to ContactQueries.findContacts. 0 starts from the
         * beginning.
         */
        long offsetId = 0L;

        private ContactSearchTask(long lastContactId) {
            this.offsetId = lastContactId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            markSourceLoading("ContactsHelper");
            setSourceStatus("ContactsHelper", true);
        }

        @Override
        protected List<PhoneContact> doInBackground(String... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Returns an empty list when detached, which onPostExecute treats like no results.
            if (getActivity() == null) return Arrays.asList();
            String query = params[0];

            return ContactQueries.findContacts(getContext(), query, this.offsetId, contactResultLimit);
        }

        @Override
        protected void onPostExecute(List<PhoneContact> contactItems) {
            super.onPostExecute(contactItems);
            if (!isAdded() && getActivity() != null) return;
            // The source is marked as not running before showEmptyState, so this source no longer
            // holds back the empty row.
            setSourceStatus("ContactsHelper", false);
            markSourceDone("ContactsHelper");
            // No contacts means only an empty-state check. The placeholder appears only if no
            // other source is still running and the list is still empty.
            if (contactItems == null || contactItems.size() == 0 || searchResults == null) {
                showEmptyState();
                return;
            }
            // Show the results
            searchResultsList.setVisibility(View.VISIBLE);

            // Append the new items to the list
            synchronized (searchResults) {
                // Appended under the lock shared with the other tasks and with onTextChanged, so a
                // clear and an append cannot interleave.
                searchResults.addAll(contactItems);
                resultsAdapter.notifyDataSetChanged();
            }
            showEmptyState();
        }

    }

    /**
     * Looks up the query on the Dortazo API, for the page passed in.
     */
    private class DortazoSearchTask extends AsyncTask<String, Void, List<Match>> {
        int page = 1;
        ApiService api;

        /**
         * Runs on the thread that creates the task. It reads the current auth token and builds the
         * API client, so each search uses the token stored at that moment.
         */
        private DortazoSearchTask(int page) {
            String authToken = AuthHelper.getAuthToken(getContext());
            this.api = RetrofitClient.createService(getContext(), ApiService.class, authToken, lifecycleHandler);
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            markSourceLoading("Dortazo");
            setSourceStatus("Dortazo", true);
        }

        @Override
        protected List<Match> doInBackground(String... params) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // A blank query returns null, which onPostExecute handles as no results.
            if (searchQuery == null || searchQuery.trim().equalsIgnoreCase(""))
                return null;

            // Matches a local part, an @ sign, one or more dot-ended labels, and a final 2–4
            // letter label, ignoring case. An email goes to the all-users search; anything else is
            // tried as a phone number, then as a name.
            boolean isEmail = SearchFragment.this.searchQuery.matches("(?i)^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,4}$");

            // Search using the API
            try {
                if (isEmail) {
                    String email = searchQuery.trim();
                    // The email search is paged. The task's page, 1 for every new query, is sent
                    // with it.
                    Response<ApiResponse<SearchUsersResponse>> response = api.searchAllUsers(email, page).execute();
                    if (response != null && response.body() != null && response.body().Data != null && response.isSuccessful()) {
                        return toMatches(response.body().Data.users);
                    } else {
                        return null;
                    }
                } else {
                    if (getActivity() == null) return Arrays.asList();

                    // Returns null when the text cannot be read as a phone number. The query then
                    // falls through to the name search.
                    Phonenumber.PhoneNumber parsedNumber = ContactUtils.parseNumberWithDialCode(getContext(), searchQuery);

                    if (parsedNumber != null) {
                        // Start the find contact query
                        String version = ContactUtils.getAppVersionName(getContext());
                        // Looks up a single contact by its country code and national number,
                        // sending the app version name and MatchItem.matched.
                        Response<ApiResponse<Match>> response = api.lookupContact(parsedNumber.getCountryCode(), parsedNumber.getNationalNumber(), version, MatchItem.matched).execute();
                        if (response != null && response.body() != null && response.body().Data != null && response.isSuccessful()) {
                            Match item = response.body().Data;
                            // A result that carries an error gives an empty list, not null. When
                            // the response fails the check above, the method falls through to the
                            // final return null.
                            if (item.error != null)
                                return Arrays.asList();
                            else
                                return Collections.singletonList(item);
                        }
                    } else {
                        // Strips every digit, '(', ')' and '+' from the query before the name
                        // search. For example, "Bo 12" becomes "Bo", which is shorter than 3
                        // characters, so null is returned without any request.
                        String searchText = searchQuery.replaceAll("(?i)[(\\d+)]+", "").trim();
                        if (searchText.length() < 3) return null;

                        Response<ApiResponse<SearchUsersResponse>> response = api.searchUsers(searchText, page).execute();
                        if (response != null && response.body() != null && response.body().Data != null && response.isSuccessful()) {
                            return toMatches(response.body().Data.users);
                        } else {
                            return null;
                        }
                    }
                }
            } catch (IOException e) {
                // Network failures are logged to Crashlytics, and the task then returns null,
                // which shows as no results.
                Crashlytics.logException(e);
            }
            return null;
        }

        /**
         * Converts API user profiles into Match rows. A null array gives null, and an empty array
         * gives an empty list.
         */
        private List<Match> toMatches(UserProfile[] users) {
            if (users == null) return null;
            List<Match> matches = new ArrayList<>();
            for (UserProfile user : users) {
                Match result = new Match();
                result.name = user.name;
                result.email = user.email;
                result.gender = user.gender;
                result.birthdate = user.birthdate;
                result.job = user.job;
                result.imageUrl = user.image;
                // Builds an E.164-style number only when both parts are positive. For example,
                // dial code 1 and number 5550100 give "+15550100". Locale.ENGLISH keeps the digits
                // ASCII on any device locale.
                result.number = user.dialCode > 0 && user.number > 0
                        ? String.format(Locale.ENGLISH, "+%d%d", user.dialCode, user.number)
                        : null;
                result.dialCode = user.dialCode;
                result.nationalNumber = user.number;
                result.isPro = user.isPro;
                result.userId = user.id;
                matches.add(result);
            }
            return matches;
        }

        @Override
        protected void onPostExecute(List<Match> items) {
            super.onPostExecute(items);
            if (!isAdded() && getActivity() != null) return;
            setSourceStatus("Dortazo", false);
            markSourceDone("Dortazo");
            // Null and empty results take the same path: only the empty-state check runs.
            if (items == null || items.size() == 0 || searchResults == null) {
                showEmptyState();
                return;
            }
            // Show the results
            searchResultsList.setVisibility(View.VISIBLE);

            // Append the new items to the list
            synchronized (searchResults) {
                searchResults.addAll(items);
                resultsAdapter.notifyDataSetChanged();
            }
            showEmptyState();
        }
    }

    private class FacebookSearchTask extends AsyncTask<Object, Void, List<SearchEntry>> {

        /**
         * Captured when the task is constructed, on the runnable's thread. Later token changes do
         * not affect this search.
         */
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        FacebookSearchTask() {
            // The constructor runs before the new task is assigned to facebookTask, so
            // facebookTask still refers to the previous task here. Without a token, that previous
            // task is cancelled and the connect prompt is shown.
            if (accessToken == null) {
                if (facebookTask != null) facebookTask.cancel(true);
                facebookConnectLayout.setVisibility(View.VISIBLE);
            } else {
                facebookConnectLayout.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            markSourceLoading("Facebook");
            setSourceStatus("Facebook", true);
        }

        @Override
        protected List<SearchEntry> doInBackground(Object... params) {
            List<SearchEntry> entries = new ArrayList<>();
            // With no token or a blank query, null is returned and the task reports no results.
            if (accessToken == null || searchQuery == null || searchQuery.trim().equalsIgnoreCase("")) return null;

            boolean isEmail = SearchFragment.this.searchQuery.matches("(?i)^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,4}$");

            if (SearchFragment.this.getActivity() == null)
                return Arrays.asList();

            Phonenumber.PhoneNumber parsedNumber = ContactUtils.parseNumberWithDialCode(SearchFragment.this.getActivity(),
                    SearchFragment.this.searchQuery);

            // Search using Facebook Graph API
            if (!isEmail && parsedNumber == null) {
                String searchQuery = SearchFragment.this.searchQuery.replaceAll("(?i)[(\\d+)]+", "").trim();
                // After digits and number symbols are stripped, fewer than 3 characters means no
                // request is made.
                if (searchQuery.length() < 3) return null;
                // The callback is empty because the request is run with executeAndWait and its
                // response is read directly.
                GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "/search", new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                    }
                });

                Bundle parameters = new Bundle();
                parameters.putString("q", searchQuery);
                parameters.putString("type", "user");
                request.setParameters(parameters);
                GraphResponse response = request.executeAndWait();
                if (response != null) {
                    if (response.getError() == null) {
                        // Fetch and show results
                        try {
                            // The search response lists users under "data". Each user must have
                            // "name" and "id", or a JSONException ends the loop and the method
                            // returns null.
                            JSONArray items = response.getJSONObject().getJSONArray("data");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject user = items.getJSONObject(i);
                                SearchEntry entry = new SearchEntry(user.getString("name"), user.getString("id"));

                                // Fetch picture
                                String imageUrl = fetchProfilePictureUrl(entry.getId());
                                entry.setImage(imageUrl);
                                entries.add(entry);
                            }
                            return entries;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        return null;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<SearchEntry> items) {
            super.onPostExecute(items);
            if (!isAdded() && getActivity() != null) return;
            setSourceStatus("Facebook", false);
            markSourceDone("Facebook");
            if (items == null || items.size() == 0 || searchResults == null) {
                // The prompt is refreshed from the current token, which a login may have set after
                // this task was built.
                if (AccessToken.getCurrentAccessToken() == null){
                    facebookConnectLayout.setVisibility(View.VISIBLE);
                } else {
                    facebookConnectLayout.setVisibility(View.GONE);
                }
                showEmptyState();
                return;
            }
            // Show the results
            searchResultsList.setVisibility(View.VISIBLE);

            // Append the new items to the list
            synchronized (searchResults) {
                // Facebook rows are appended after any rows the other sources have already added,
                // under the same lock.
                searchResults.addAll(items);
                resultsAdapter.notifyDataSetChanged();
            }
            showEmptyState();
        }
    }

    /**
     * Nothing is needed before a change, because cancellation and clearing happen in
     * onTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
