/*
 * Shows the user's chat conversations as a searchable list and lets the user select and delete
 * them. Each resume starts a ChatsLoadTask that reads conversations from LocalDataStore off the
 * main thread. Its result is stored in chats and, through the pausable handler, turned into a
 * ChatListAdapter wrapped in an AdInterleaveAdapter, which is what the RecyclerView holds. Indexes
 * into chats must be mapped through toAdjustedPosition before the outer adapter is notified. While
 * resumed, registry callbacks for typing, new messages, delivery and seen update single rows. A
 * long click or menu item enters selection mode, whose state is shared with ChatsFragment.editMode
 * and the options menu.
 */
package com.dortazo.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.adapters.AdInterleaveAdapter;
import com.dortazo.app.adapters.ChatListAdapter;
import com.dortazo.app.callbacks.CompletionListener;
import com.dortazo.app.callbacks.ContactsCallback;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.ChatMessage;
import com.dortazo.app.database.notifications.ChatMessageDetails;
import com.dortazo.app.gcm.ChatListenerRegistry;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.models.MessageInfo;
import com.dortazo.app.models.UserFlag;
import com.dortazo.app.views.AVLoadingIndicatorView;
import com.dortazo.app.views.LoadingIndicatorStyle;

import java.util.Iterator;
import java.util.List;

/**
 * The fragment is its own listener for the add-chat dialog, the search field's focus and text, row
 * clicks, the back key and registry events, so most interaction arrives through the overridden
 * methods below.
 */
public class ChatListFragment extends Fragment implements DialogInterface.OnClickListener, TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener, ChatListAdapter.ChatClickListener, ScreenCallbacks, ContactsCallback, CompletionListener {

    boolean viewCreated = false;
    /**
     * Cleared by a long click and restored by exitSelectionMode. onPrepareOptionsMenu picks the
     * menu from this flag together with the adapter's selection mode.
     */
    private boolean normalMode = true;
    private Toolbar toolbar;
    /**
     * Holds only the most recent load, which onDestroyView cancels while it is still running.
     */
    private AsyncTask<Void, Void, List<ChatMessageDetails>> loadTask;
    private FloatingActionButton addChatButton;
    private ImageView searchIcon;
    private EditText searchInput;
    private RecyclerView chatsList;
    /**
     * The same object as the list handed to ChatListAdapter on each load. Registry callbacks look
     * chats up here by userId.
     */
    private List<ChatMessageDetails> chats;
    private ViewGroup searchLayout, statusLayout, chatsLayout;
    private AVLoadingIndicatorView progressIndicator;
    private TextView statusText;
    private PausableHandler handler;
    private ChatListAdapter chatAdapter;
    /**
     * The adapter attached to chatsList. Row notifications go here, with positions adjusted from
     * chat indexes.
     */
    private AdInterleaveAdapter listAdapter;
    private Vibrator vibrator;

    public ChatListFragment() {
    }

    public static Fragment newInstance() {

        return new ChatListFragment();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Cleared first because every invalidateOptionsMenu call comes back here, and inflating
        // again would duplicate items.
        menu.clear();

        // Only one of the select and unselect items is made visible, matching whether the adapter
        // is currently selecting.
        if (normalMode) {
            getActivity().getMenuInflater().inflate(R.menu.chats_normalmode, menu);
            MenuItem selectItem = menu.findItem(R.id.chats_select);
            MenuItem unSelectItem = menu.findItem(R.id.chatsUnSelect);

            if (chatAdapter != null && chatAdapter.getSelectionMode()) {
                unSelectItem.setVisible(true);
            } else {
                selectItem.setVisible(true);
            }
        } else {
            // Outside normal mode the menu stays empty unless selection mode is active.
            if (chatAdapter != null && chatAdapter.getSelectionMode()) {
                getActivity().getMenuInflater().inflate(R.menu.chats_editmode, menu);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onPrepareOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        // Created in onCreate, so it is bound to the main thread's looper. Pausing it in onPause
        // holds posted work until onResume.
        handler = new PausableHandler(Looper.myLooper());

        // Used for the short buzz when a long click starts selection.
        vibrator = (Vibrator) this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_chats_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // hide the keyboard.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the back stack is popped.
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Home leaves the chat list by popping the fragment back stack.
                getFragmentManager().popBackStack();
                return true;

            case R.id.chats_select:
                // Selection mode is entered only when there is at least one chat.
                if (chatAdapter != null && chats != null && chats.size() > 0)
                    chatAdapter.setSelectionMode(true);
                return true;

            case R.id.chatsUnSelect:
                // Clears all selections and returns the menu to normal mode.
                exitSelectionMode();
                return true;

            case R.id.chats_item_delete:
                deleteSelectedChats();
                return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        bindViews();

        // Set only after bindViews, so a true value means the views are bound.
        viewCreated = true;
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Back first clears an active search. Selection mode is left only when the search box is
        // not focused. False is returned after either case is handled, true otherwise.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchInput.hasFocus()) {
            searchInput.setText("");
            // Clearing focus triggers onFocusChange, which hides the field and shows the collapsed
            // search bar again.
            searchInput.clearFocus();

            if (chatAdapter != null)
                chatAdapter.filter("");

            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && (chatAdapter != null && chatAdapter.getSelectionMode())) {
            exitSelectionMode();
            return false;
        }

        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        // NO_POSITION means the row is no longer bound to an adapter position, so the click is
        // ignored.
        if (position == RecyclerView.NO_POSITION)
            return;

        if (chatAdapter.getSelectionMode()) {
            // In selection mode the expanded flag marks a chat as selected, and selectedCount
            // counts the selected chats. Dropping the count to zero leaves selection mode.
            chatAdapter.getItem(position).toggle();
            if (chatAdapter.getItem(position).isExpanded())
                chatAdapter.selectedCount++;
            else
                chatAdapter.selectedCount--;

            // `position` indexes the rows the chat adapter shows, but the wrapping adapter may hold other rows, so the row
            // is refreshed by its own adapter position.
            listAdapter.notifyItemChanged(chatsList.getChildAdapterPosition(view));

            // Using <= 0 rather than == 0 means a count that somehow went below zero also ends
            // selection.
            if (chatAdapter.selectedCount <= 0) {
                exitSelectionMode();
            }
        } else {
            // Guards against a click arriving after a reload has shortened the list.
            if (chats == null || position > (chatAdapter.getItemCount() - 1))
                return;

            ChatMessage chatMessage = chatAdapter.getItem(position);
            Fragment fragment = ChatFragment.newInstance(chatMessage.userId, chatMessage.userName, chatMessage.userImage);

            // Added on top of this fragment rather than replacing it, and put on the back stack,
            // so Back returns to the list.
            getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Chat").commit();
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // normalMode is cleared even when selection mode was already active.
        normalMode = false;
        // When selection mode is already active, nothing is toggled and false is returned.
        if (!chatAdapter.getSelectionMode()) {
            chatAdapter.setSelectionMode(true);
            chatAdapter.getItem(position).toggle();
            // Starts the count at one for the long-pressed chat; later single clicks adjust it in
            // onItemClick.
            chatAdapter.selectedCount++;
            listAdapter.notifyItemChanged(chatsList.getChildAdapterPosition(view));
            vibrator.vibrate(100); // vibrate for 100 milliseconds.

            // The mode flags are set before the menu is invalidated so onPrepareOptionsMenu
            // inflates the edit-mode menu.
            ChatsFragment.editMode = true;

            ActivityCompat.invalidateOptionsMenu(getActivity());

            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddChat) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Tapping an item calls onClick(DialogInterface, int) on this fragment with the item's
            // index.
            builder.setTitle(getString(R.string.chat));
            builder.setItems(new CharSequence[]
                            {getString(R.string.chooseFromContacts), getString(R.string.searchDortazo)},
                    this);

            final AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int choice) {
        // The choice index follows the order of the items passed to setItems: 0 for contacts, 1
        // for search.
        switch (choice) {
            case 0:
                Fragment fragment = FriendsFragment.newInstance();
                // Both choices add their screen over the list under a tag and back-stack name, so
                // Back returns here.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.mainContent, fragment, "Friends")
                        .addToBackStack("Friends")
                        .commit();
                break;
            case 1:
                fragment = SearchFragment.newInstance();
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.mainContent, fragment, "Search")
                        .addToBackStack("Search")
                        .commit();
                break;
        }
    }


    @Override
    public void onComplete() {
        // Completion from elsewhere triggers a full reload of the conversations.
        loadChats();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the handler keeps a load result from building views while the fragment is not
        // resumed.
        handler.pause();
        // Paired with addGlobalListener in onResume, so registry callbacks reach this fragment
        // only while it is resumed.
        ChatListenerRegistry.removeGlobalListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is resumed before the new load is started, so anything held while paused can
        // run.
        handler.resume();
        // Chats are reloaded on every resume, picking up changes made while another screen was
        // shown.
        loadChats();
        ChatListenerRegistry.addGlobalListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops a pending load from delivering results to views that no longer exist.
        if (loadTask != null && !loadTask.isCancelled() && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask does not
            // call onPostExecute.
            loadTask.cancel(true);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus swaps the search field back to the collapsed search bar.
        if (!hasFocus) {
            // Only the loss of focus is handled; gaining focus comes from searchClickListener,
            // which already swapped the views.
            searchInput.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (chatAdapter == null)
            return;

        // Runs for every edit, including the text being cleared in onKey.
        chatAdapter.filter(s.toString());
        // The outer adapter is notified because it wraps chatAdapter and is the one attached to
        // the list.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTypingChanged(UserFlag userFlag) {
        // Returns null for userId 0 or before any load, so early events are ignored.
        final ChatMessageDetails chatMessage = findChatByUserId(userFlag.userId);
        if (chatMessage == null)
            return;

        // The index is in the unfiltered chats list; -1 means the chat object is no longer in it.
        final int position = chats.indexOf(chatMessage);
        if (position == -1)
            return;

        chatMessage.isTyping = userFlag.flag;
        // These callbacks can arrive on another thread, so only the adapter notification is posted
        // to the UI thread. The chat field is changed on the calling thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The chat index is converted to the outer adapter's row before notifying it.
                listAdapter.notifyItemChanged(listAdapter.toAdjustedPosition(position));
            }
        });
    }

    @Override
    public void onNewMessage(com.dortazo.app.models.ChatMessage incomingMessage) {
        final ChatMessageDetails chatMessageDetails = findChatByUserId(incomingMessage.userId);
        if (chatMessageDetails == null)
            return;

        final int position = chats.indexOf(chatMessageDetails);
        if (position == -1)
            return;

        // Only the preview text changes; the chat keeps its place in the list.
        chatMessageDetails.content = incomingMessage.message;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                listAdapter.notifyItemChanged(listAdapter.toAdjustedPosition(position));
            }
        });
    }

    @Override
    public void onMessageDelivered(MessageInfo messageInfo) {
        // Looked up by the message's toUserId, so the row updated is the chat with the recipient.
        final ChatMessageDetails chatMessage = findChatByUserId(messageInfo.toUserId);
        if (chatMessage == null)
            return;

        final int position = chats.indexOf(chatMessage);
        if (position == -1)
            return;

        // Delivery sets status 2 here, and onMessageSeen sets 3 in the same way; the row is then
        // redrawn.
        chatMessage.status = 2;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                listAdapter.notifyItemChanged(listAdapter.toAdjustedPosition(position));
            }
        });
    }

    @Override
    public void onMessageSeen(MessageInfo messageInfo) {
        final ChatMessageDetails chatMessage = findChatByUserId(messageInfo.toUserId);
        if (chatMessage == null)
            return;

        final int position = chats.indexOf(chatMessage);
        if (position == -1)
            return;

        chatMessage.status = 3;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                listAdapter.notifyItemChanged(listAdapter.toAdjustedPosition(position));
            }
        });
    }

    /**
     * Attached to both the search bar and its icon, so either one expands the search field.
     */
    public View.OnClickListener searchClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            searchLayout.setVisibility(View.GONE);
            searchInput.setVisibility(View.VISIBLE);
            // Focus is requested before the keyboard is shown so that input goes to the search
            // field.
            searchInput.requestFocus();
            // Keyboard display is delegated to ContactUtils with the now-focused field.
            ContactUtils.showKeyboard(getContext(), searchInput);
        }
    };

    /**
     * An inner class, so it reads and writes the fragment's fields, such as chats and handler,
     * directly.
     */
    public class ChatsLoadTask extends AsyncTask<Void, Void, List<ChatMessageDetails>> {

        protected List<ChatMessageDetails> doInBackground(Void... params) {
            // Raises the priority of the pooled thread running this load.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            LocalDataStore localDataStore = LocalDataStore.getInstance(getActivity());
            // The whole conversation list is read in one call, and each load replaces the previous
            // list.
            return localDataStore.getChatConversations();
        }

        /**
         * Runs on the main thread after doInBackground returns, unless the task was cancelled.
         */
        protected void onPostExecute(final List<ChatMessageDetails> result) {
            // The fragment may have been detached while the load ran in the background.
            if (!isAdded() || getActivity() == null)
                return;

            // The list is stored at once, but the views are built only once the fragment is
            // resumed. The check is repeated inside the runnable because the fragment can detach
            // while the runnable waits.
            chats = result;
            // postWhenResumed defers building the views until the pausable handler is resumed.
            handler.postWhenResumed(new Runnable() {
                public void run() {
                    if (!isAdded() || getActivity() == null)
                        return;

                    // A null or empty result shows the no-chats status instead of the list.
                    if (chats != null && chats.size() != 0) {
                        statusLayout.setVisibility(View.GONE);
                        progressIndicator.hide();
                        chatsLayout.setVisibility(View.VISIBLE);

                        // A fresh pair of adapters is built on each load. The chat adapter is
                        // wrapped by AdInterleaveAdapter, which the RecyclerView actually uses.
                        chatAdapter = new ChatListAdapter(getActivity(), result, ChatListFragment.this);
                        listAdapter = new AdInterleaveAdapter(ChatListFragment.this.getContext(),
                                chatAdapter);

                        // A new LinearLayoutManager is set along with the new adapter on every
                        // successful load.
                        chatsList.setLayoutManager(new LinearLayoutManager(getActivity()));
                        chatsList.setAdapter(listAdapter);

                    } else {
                        chatsLayout.setVisibility(View.GONE);
                        statusLayout.setVisibility(View.VISIBLE);
                        progressIndicator.hide();
                        statusText.setText(getString(R.string.noChatsYet));
                    }

                }
            });


        }
    }

    /**
     * Must run after the view exists, because every lookup goes through getView().
     */
    private void bindViews() {

        // Views
        toolbar = (Toolbar) getView().findViewById(R.id.chat_list_toolbar);
        searchLayout = (ViewGroup) getView().findViewById(R.id.layoutSearch);
        chatsLayout = (ViewGroup) getView().findViewById(R.id.layoutChats);
        searchIcon = (ImageView) getView().findViewById(R.id.imgSearch);
        searchInput = (EditText) getView().findViewById(R.id.txtSearch);
        chatsList = (RecyclerView) getView().findViewById(R.id.lvChats);
        addChatButton = (FloatingActionButton) getView().findViewById(R.id.btnAddChat);
        searchLayout = (ViewGroup) getView().findViewById(R.id.layoutSearch);
        statusLayout = (ViewGroup) getView().findViewById(R.id.layoutChatsStatus);
        progressIndicator = (AVLoadingIndicatorView) getView().findViewById(R.id.progress);
        progressIndicator.setIndicator(new LoadingIndicatorStyle());
        // The loading indicator stays visible until the first load result either fills the list or
        // shows the empty status.
        progressIndicator.show();
        statusText = (TextView) getView().findViewById(R.id.txtStatus);

        // The fragment handles add-chat clicks, search focus changes and text changes itself.
        searchLayout.setOnClickListener(searchClickListener);
        searchIcon.setOnClickListener(searchClickListener);
        addChatButton.setOnClickListener(this);
        searchInput.setOnFocusChangeListener(this);
        searchInput.addTextChangedListener(this);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An empty title keeps the toolbar from showing any title text.
        toolbar.setTitle("");
    }

    private ChatMessageDetails findChatByUserId(long userId) {
        if (userId == 0 || chats == null)
            return null;

        for (ChatMessageDetails chatMessage : chats) {
            // Matches on the `userId` field; a userId of 0 or a list not yet loaded always
            // yields null.
            if (chatMessage.userId == userId)
                return chatMessage;
        }

        return null;
    }


    /**
     * Deletes the stored messages of every selected chat and removes those rows, then ends
     * selection. Returns false only when chats remain and none of them was selected.
     */
    private boolean deleteSelectedChats() {
        LocalDataStore localDataStore = LocalDataStore.getInstance(getActivity());
        boolean isChecked = false;
        Iterator<ChatMessageDetails> iterator = chats.iterator();

        while (iterator.hasNext()) {
            ChatMessageDetails chatMessage = iterator.next();

            // Index is taken in the list as it stands after earlier removals, so it matches the
            // rows still shown. toAdjustedPosition then maps it into the wrapping adapter, whose
            // positions can differ from chat indexes.
            int position = chats.indexOf(chatMessage);
            int adjustedPosition = listAdapter.toAdjustedPosition(position);
            if (chatMessage.isExpanded()) {
                // Deletion in the store happens before the row is removed from the list and from
                // the adapter.
                localDataStore.deleteChatMessagesForUser(chatMessage.userId);
                // Removing through the iterator avoids a ConcurrentModificationException. Each
                // removal is announced at once so the next adjusted position stays in step with
                // the adapter.
                iterator.remove();

                listAdapter.notifyItemRemoved(adjustedPosition);

                isChecked = true;
            }
        }

        // An emptied list ends selection mode. Otherwise, if nothing was selected, the user is
        // told so and false is returned with the list unchanged.
        if (chats.size() == 0) {
            // An emptied list ends selection mode and sets the no-chats text.
            exitSelectionMode();
            ChatsFragment.editMode = false;

            progressIndicator.hide();
            statusText.setText(getString(R.string.noChatsYet));
        } else if (!isChecked) {
            DialogUtils.showMessage(getActivity(), getString(R.string.noItems),
                    getString(R.string.selectItemsToDelete));
            ChatsFragment.editMode = false;
            return false;
        }

        // editMode is cleared on every path, including the early false return above.
        ChatsFragment.editMode = false;
        return true;
    }

    private void loadChats() {
        // A new task is created on every call because an AsyncTask instance can be executed only
        // once.
        loadTask = new ChatsLoadTask();
        loadTask.execute();
    }

    private void exitSelectionMode() {
        // Restores normal mode even when no chats are loaded or no adapter exists yet.
        normalMode = true;
        if (chats != null) {
            // Clears every selection and resets the counter to 0. The full data-set refresh covers
            // all rows that were selected.
            for (ChatMessage chat : chats) {
                if (chat.isExpanded())
                    chat.toggle();
            }
        }

        if (chatAdapter != null) {

            chatAdapter.setSelectionMode(false);
            chatAdapter.selectedCount = 0;
            listAdapter.notifyDataSetChanged();
        }

        // Rebuilds the menu so onPrepareOptionsMenu shows the normal-mode items again.
        ActivityCompat.invalidateOptionsMenu(getActivity());
        ChatsFragment.editMode = false;
    }

}
