/*
 * Friends screen with two lists: the account's friends, and phone contacts the user can invite.
 * onViewCreated first shows an empty friend list, then starts FriendsLoadTask to read cached
 * friend JSON from AppPreferences and ContactsLoadTask to read the first page of phone contacts.
 * The refresh button, or onResume when the preferences flag an update, calls syncFriends, which
 * fetches friends from the API and hands them to FriendsSyncTask to attach phone details, rewrite
 * the cache and clear the flag. Background results reach the views through
 * PausableHandler.postWhenResumed, so list swaps wait while the fragment is paused;
 * onActivityResult turns a picked contact into an SMS or email invitation.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.gson.Gson;
import com.dortazo.app.R;
import com.dortazo.app.adapters.FriendListAdapter;
import com.dortazo.app.adapters.LocalContactsAdapter;
import com.dortazo.app.callbacks.CompletionListener;
import com.dortazo.app.callbacks.EndlessNestedScrollListener;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.exceptions.ServerException;
import com.dortazo.app.http.models.response.Friends;
import com.dortazo.app.models.Friend;
import com.dortazo.app.models.FriendList;
import com.dortazo.app.models.PhoneContact;
import com.dortazo.app.models.UserProfile;
import com.dortazo.app.views.AVLoadingIndicatorView;
import com.dortazo.app.views.LoadingIndicatorStyle;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for the refresh button, the row listener for both adapters, and a
 * CompletionListener that re-binds friend rows.
 */
public class FriendsFragment extends Fragment implements
        View.OnClickListener,
        FriendListAdapter.FriendClickListener,
        LocalContactsAdapter.ContactInviteListener,
        CompletionListener {

    /**
     * onActivityResult switches on REQUEST_PICK_SMS and REQUEST_PICK_EMAIL, so the codes are final.
     */
    private static final int REQUEST_PICK_SMS = 1;
    /**
     * Its result is read as an email address, not a phone number.
     */
    private static final int REQUEST_PICK_EMAIL = 2;
    /**
     * Used only to start the app invitation activity; onActivityResult has no case for it, so its
     * result is not acted on.
     */
    private static final int REQUEST_INVITE = 3;

    /**
     * Built on the main looper, so runnables posted from the AsyncTasks run on the UI thread once
     * the fragment is resumed.
     */
    private PausableHandler handler;
    private Toolbar toolbar;
    private NestedScrollView scrollView;

    private RecyclerView friendsList;
    private AVLoadingIndicatorView friendsProgress;
    private ViewGroup friendsStatusLayout;
    private TextView friendsStatus;
    /**
     * Holds the cached friend JSON and the flag that asks for a resync on the next resume.
     */
    private AppPreferences friendsPrefs;
    private Gson gson;
    private ImageView refreshButton;
    /**
     * The list the current adapter was built with; onItemClick and onComplete index and size it,
     * so it must be replaced together with the adapter.
     */
    private List<Friend> friends;
    private FriendListAdapter friendsAdapter;

    private RecyclerView contactsList;
    private AVLoadingIndicatorView contactsProgress;
    private ViewGroup contactsStatusLayout;
    private TextView contactsStatus;
    private LocalContactsAdapter contactsAdapter;
    /**
     * Filled by ContactsLoadTask and extended in place by the endless-scroll listener.
     */
    private List<PhoneContact> contacts;
    private static Parcelable savedListState;

    public static Fragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        handler = new PausableHandler(Looper.getMainLooper());
        friendsPrefs = new AppPreferences(getActivity(), true);
        gson = new Gson();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing the menu leaves the toolbar with only its up arrow.
        menu.clear();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // Installs an empty adapter first, so friends and friendsAdapter are non-null before
        // either task finishes.
        showFriends(null);
        // With the default AsyncTask executor these two tasks run one after the other, so the
        // contacts read starts after the cache read.
        FriendsLoadTask asyncTask = new FriendsLoadTask();
        asyncTask.execute();
        new ContactsLoadTask().execute();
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
        // FriendsSyncTask clears this flag, so a resume after a successful sync does not fetch
        // again.
        if (friendsPrefs.isDortazoFriendsUpdate()) {
            syncFriends();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns another result code and is ignored.
        if (resultCode == Activity.RESULT_OK) {
            String telephoneNumber = null;
            Uri contactUri;
            Cursor cursor;
            int columnId;
            Uri intentUri;
            Intent intent;
            switch (requestCode) {
                case REQUEST_PICK_SMS: {
                    contactUri = data.getData();
                    // A null projection returns all columns; the number is then read by its column
                    // name from the first row.
                    cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        columnId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        // telephoneNumber is also reused below to hold the picked email address.
                        telephoneNumber = cursor.getString(columnId);
                    }
                    cursor.close();
                    // A contact with no number or an empty one starts no message.
                    if (telephoneNumber != null && telephoneNumber.length() > 0) {
                        // ACTION_SENDTO with an smsto: URI goes to messaging apps, and the
                        // sms_body extra prefills the invitation text.
                        intentUri = Uri.parse("smsto:" + telephoneNumber);
                        intent = new Intent(Intent.ACTION_SENDTO, intentUri);
                        intent.putExtra("sms_body", getString(R.string.invitationText));
                        startActivity(intent);
                    }
                    break;
                }
                case REQUEST_PICK_EMAIL: {
                    contactUri = data.getData();
                    cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        columnId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                        telephoneNumber = cursor.getString(columnId);
                    }
                    cursor.close();
                    if (telephoneNumber != null && telephoneNumber.length() > 0) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                        // The rfc822 type plus a chooser lets the user pick a mail app; recipient,
                        // subject and body travel as extras.
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{telephoneNumber});
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invitationTitle));
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitationText));
                        startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                }
                // This break sits after the case block, so the email case does not fall through.
                break;
            }
        }
    }

    private void initViews() {
        toolbar = (Toolbar) getView().findViewById(R.id.contacts_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");
        scrollView = (NestedScrollView) getView().findViewById(R.id.nestedScrollView);
        friendsList = (RecyclerView) getView().findViewById(R.id.lvFriends);
        refreshButton = (ImageView) getView().findViewById(R.id.btnRefresh);
        friendsStatusLayout = (ViewGroup) getView().findViewById(R.id.layoutStatus);
        friendsStatus = (TextView) getView().findViewById(R.id.txtStatus);
        friendsProgress = (AVLoadingIndicatorView) getView().findViewById(R.id.progress);
        friendsProgress.setIndicator(new LoadingIndicatorStyle());
        // The spinner stays until FriendsLoadTask hides it.
        friendsProgress.show();

        contactsList = (RecyclerView) getView().findViewById(R.id.lvContacts);
        contactsStatusLayout = (ViewGroup) getView().findViewById(R.id.layoutStatusContacts);
        contactsStatus = (TextView) getView().findViewById(R.id.txtStatusContacts);
        contactsProgress = (AVLoadingIndicatorView) getView().findViewById(R.id.progressContacts);
        contactsProgress.setIndicator(new LoadingIndicatorStyle());
        contactsProgress.show();
        refreshButton.setOnClickListener(this);
        // Nested scrolling is turned off on both lists so the outer NestedScrollView scrolls them
        // as one page; that scroll view is what drives contact paging.
        friendsList.setNestedScrollingEnabled(false);
        contactsList.setNestedScrollingEnabled(false);
    }

    private void syncFriends() {
        final String token = AuthHelper.getAuthToken(getActivity());
        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);
        // The button is disabled and spins until a response or failure arrives, so a second sync
        // cannot start while one is in flight.
        refreshButton.setEnabled(false);
        final ObjectAnimator animator = ObjectAnimator.ofFloat(refreshButton, "rotation", 0, 360);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        Call<ApiResponse<Friends>> call = service.getFriends();
        call.enqueue(new Callback<ApiResponse<Friends>>() {
            @Override
            public void onResponse(Call<ApiResponse<Friends>> call, Response<ApiResponse<Friends>> response) {
                refreshButton.setEnabled(true);
                // end() stops the endless rotation at its end value of 360 degrees, which looks
                // the same as 0.
                animator.end();
                if (response == null || !response.isSuccessful()) {
                    return;
                }
                // An empty body leaves both the shown list and the cache unchanged.
                if (response.body() == null || response.body().Data == null) {
                    return;
                }
                List<Friend> list = response.body().Data.friends;
                // Phone lookups and the cache write happen off the UI thread in this task.
                FriendsSyncTask task = new FriendsSyncTask(list);
                task.execute();
            }

            @Override
            public void onFailure(Call<ApiResponse<Friends>> call, Throwable t) {
                refreshButton.setEnabled(true);
                animator.end();
                String message;
                // Timeouts and server errors get their own text; a connect timeout and any other
                // failure share the generic connection message.
                if (t instanceof SocketTimeoutException) {
                    message = getString(R.string.requestTimedOut);
                } else if (t instanceof ConnectTimeoutException) {
                    message = getString(R.string.errorConnectingToServer);
                } else if (t instanceof ServerException) {
                    message = getString(R.string.errorVerifyingAccount);
                } else {
                    message = getString(R.string.errorConnectingToServer);
                }
                Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void showFriends(List<Friend> list) {
        // A null list is treated as empty, so the adapter always gets a list it can size.
        if (list == null) {
            list = new ArrayList<>();
        }
        this.friends = list;
        friendsStatusLayout.setVisibility(View.GONE);
        // A new adapter and layout manager are set on each call, so the list is rebuilt rather
        // than updated in place.
        friendsAdapter = new FriendListAdapter(getContext(), list, this);
        friendsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        friendsList.setAdapter(friendsAdapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes friends, the list this adapter was built from.
        Fragment fragment = ProfileFragment.newInstance(friends.get(position).userId);
        // add keeps this fragment under the profile, and the "Profile" entry lets back return
        // here.
        getFragmentManager().beginTransaction()
                .add(R.id.mainContent, fragment)
                .addToBackStack("Profile")
                .commit();
    }

    @Override
    public void onComplete() {
        // Guards against a completion arriving before the first adapter exists.
        if (friendsAdapter != null) {
            friendsAdapter.refreshBlockedUsers();
            // Every row is re-bound because any friend's blocked state may have changed.
            friendsAdapter.notifyItemRangeChanged(0, friends.size());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnRefresh) {
            syncFriends();
        }
    }

    @Override
    public void onInviteClick(View view, int position) {

        UserProfile user = AuthHelper.getCurrentUser(getActivity());

        // Without a current user the invite click does nothing.
        if (user != null) {
            try {
                // The user's name is put into the invitationText format string.
                String message = String.format(getString(R.string.invitationText), user.name);
                Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitationTitle))
                        .setMessage(message)
                        .setCallToActionText(getString(R.string.download))
                        .build();
                startActivityForResult(intent, REQUEST_INVITE);
            } catch (ActivityNotFoundException e) {
                DialogUtils.showMessage(getActivity(),
                        getString(R.string.error),
                        getString(R.string.deviceNotSupportingInvitations));
            } catch (IllegalArgumentException iae) {
                Toast.makeText(getContext(),
                        R.string.messageMustBe100, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Reads the cached friend list off the UI thread and shows it when the fragment is resumed.
     */
    private class FriendsLoadTask extends AsyncTask<Void, Void, List<Friend>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The status area is made visible with both the spinner and the status text hidden
            // while the cache is read.
            friendsProgress.hide();
            friendsStatus.setVisibility(View.GONE);
            friendsStatusLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Friend> doInBackground(Void... voidsArray) {
            return loadCachedFriends(voidsArray);
        }

        protected List<Friend> loadCachedFriends(Void... voidsArray) {
            String json = friendsPrefs.getDortazoFriends();
            // No cache yet, for example before the first sync, gives null.
            if (json == null || json.length() == 0) {
                return null;
            }

            // The JSON has the FriendList shape that FriendsSyncTask writes.
            FriendList friendList = gson.fromJson(json, FriendList.class);
            return friendList.friends;
        }

        @Override
        protected void onPostExecute(final List<Friend> friends) {
            showCachedFriends(friends);
        }

        protected void showCachedFriends(final List<Friend> friends) {
            super.onPostExecute(friends);
            // No cache: the status area is hidden and the empty list from onViewCreated stays.
            if (friends == null) {
                friendsStatusLayout.setVisibility(View.GONE);
                return;
            }
            // Deferred until resumed, because the task can finish while the fragment is paused.
            handler.postWhenResumed(new Runnable() {
                @Override
                public void run() {
                    friendsStatusLayout.setVisibility(View.VISIBLE);
                    friendsProgress.hide();
                    friendsStatus.setVisibility(View.VISIBLE);
                    showFriends(friends);
                }
            });
        }
    }

    /**
     * Enriches the friends from the API with phone details, writes them to the cache, and shows
     * them.
     */
    private class FriendsSyncTask extends AsyncTask<Void, Void, List<Friend>> {

        private List<Friend> friendList;

        public FriendsSyncTask(List<Friend> friendList) {
            super();
            this.friendList = friendList;
        }

        @Override
        protected List<Friend> doInBackground(Void... voidsArray) {
            return uploadFriends(voidsArray);
        }

        protected List<Friend> uploadFriends(Void... voidsArray) {

            // If the fragment has already left, nothing is cached or shown and null is returned.
            if (!isAdded() || getActivity() == null) {
                return null;
            }
            List<Friend> friends = friendList;
            // Without READ_CONTACTS the friends are cached exactly as received.
            if (ContextCompat.
                    checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                friends = ContactQueries.attachPhoneDetails(getActivity(), friendList);
            }
            // Wraps the list in FriendList so the cache has the same shape FriendsLoadTask parses;
            // this local shadows the friendList field.
            FriendList friendList = new FriendList(friends);
            String json = gson.toJson(friendList);
            friendsPrefs.setDortazoFriends(json);
            // Clearing the flag here stops onResume from starting another sync.
            friendsPrefs.setDortazoFriendsUpdate(false);
            return friends;
        }

        @Override
        protected void onPostExecute(final List<Friend> friends) {
            onFriendsUploaded(friends);
        }

        protected void onFriendsUploaded(final List<Friend> friends) {
            super.onPostExecute(friends);

            // Null means the task stopped early because the fragment was detached.
            if (friends == null) {
                return;
            }
            handler.postWhenResumed(new Runnable() {
                @Override
                public void run() {
                    View v = friendsList.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();
                    FriendsFragment.this.friends = friends;
                    friendsPrefs.setDortazoFriendsUpdate(false);
                    showFriends(friends);
                }
            });
        }
    }

    /**
     * Loads the first page of phone contacts and sets up paging of later pages while the scroll
     * view scrolls.
     */
    private class ContactsLoadTask extends AsyncTask<Void, Void, List<PhoneContact>> {

        ContactsLoadTask() {
            super();
            // The constructor runs on the thread that creates the task, here the UI thread in
            // onViewCreated, so the status area shows before execute is called.
            contactsStatusLayout.setVisibility(View.VISIBLE);
            contactsProgress.show();
            contactsStatus.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            contactsProgress.show();
        }

        @Override
        protected List<PhoneContact> doInBackground(Void... voidsArray) {
            return loadContacts(voidsArray);
        }

        protected List<PhoneContact> loadContacts(Void... voidsArray) {

            // Skips the contacts query when the fragment has already detached.
            if (!isAdded() || getActivity() == null) {
                return null;
            }
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            List<PhoneContact> contactsPage;
            if (ContextCompat.
                    checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // The first page starts from id 0 and asks for 20 contacts.
                contactsPage = ContactQueries.getContactsPage(getContext(), 0, 20);
            } else {
                contactsPage = null;
            }
            if (contactsPage == null) {
                return null;
            }
            // Copied into a mutable list kept in the field, which onLoadMore later appends to.
            contacts = new ArrayList<>(contactsPage);
            return contacts;
        }

        @Override
        protected void onPostExecute(final List<PhoneContact> contacts) {
            showContacts(contacts);
        }

        protected void showContacts(final List<PhoneContact> contacts) {
            super.onPostExecute(contacts);
            if (!isAdded() || getActivity() == null) {
                return;
            }
            // No permission, an empty address book or a detached query all end here with the
            // noContacts text.
            if (contacts == null || contacts.size() == 0) {
                contactsProgress.hide();
                contactsStatus.setText(R.string.noContacts);
                return;
            }

            contactsStatusLayout.setVisibility(View.GONE);
            contactsProgress.hide();
            contactsStatus.setVisibility(View.GONE);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            contactsAdapter = new LocalContactsAdapter(getContext(), contacts, FriendsFragment.this);
            contactsList.setLayoutManager(linearLayoutManager);
            if (!UserProfile.isPro(getContext())) {
                contactsList.setAdapter(contactsAdapter);
            } else {
                contactsList.setAdapter(contactsAdapter);
            }
            // Loads the next page of contacts when the scroll view reaches the end
            EndlessNestedScrollListener endlessScrollListener = new EndlessNestedScrollListener(linearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    int fromId;
                    // The next page starts from the last loaded contact's id; for example, if the
                    // last id is 57, the query asks for 20 contacts from id 57.
                    if (contacts != null && contacts.size() > 0) {
                        fromId = (int) contacts.get(contacts.size() - 1).id;
                    } else {
                        fromId = 0;
                    }
                    List<PhoneContact> moreContacts = ContactQueries.getContactsPage(getContext(), fromId, 20);
                    // An empty page means the end of the contacts, and nothing is inserted.
                    if (moreContacts == null || moreContacts.size() == 0) {
                        return;
                    }
                    // The offset is taken before appending: with 20 loaded and 20 more, rows 20 to
                    // 39 are announced as inserted.
                    int offset = contacts.size();
                    contacts.addAll(moreContacts);
                    contactsAdapter.notifyItemRangeInserted(offset, moreContacts.size());
                }
            };
            // The listener goes on the scroll view rather than the RecyclerView, because the
            // list's own nested scrolling is turned off.
            scrollView.setOnScrollChangeListener(endlessScrollListener);
        }
    }
}
