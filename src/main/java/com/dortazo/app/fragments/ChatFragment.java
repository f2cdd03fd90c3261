/*
 * Shows a one-to-one chat with a single user, loading its messages from LocalDataStore page by
 * page into a newest-first list. A reversed RecyclerView draws that list bottom-up, with
 * HeaderItem date separators between days. Sending first writes the message to the store and the
 * list, then a background executor posts it to the server and either swaps in the server message
 * id and status or sets status 4. Push events arrive through ChatListenerRegistry, registered
 * under userId; the message callbacks edit the shared messages list under the static lock and post
 * adapter updates through uiHandler, which is paused in onPause and resumed in onResume. A long
 * press starts a selection mode whose menu copies or deletes messages, and the normal menu opens
 * the profile or blocks the user.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.adapters.ChatMessageAdapter;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.ChatMessage;
import com.dortazo.app.database.notifications.HeaderItem;
import com.dortazo.app.database.notifications.ListItem;
import com.dortazo.app.gcm.ChatListenerRegistry;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.BlockUserResponse;
import com.dortazo.app.http.models.response.SendChatMessageResponse;
import com.dortazo.app.callbacks.CompletionListener;
import com.dortazo.app.callbacks.ContactsCallback;
import com.dortazo.app.callbacks.EndlessRecyclerScrollListener;
import com.dortazo.app.callbacks.ThreadExecutor;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.MessageInfo;
import com.dortazo.app.models.UserFlag;
import com.dortazo.app.models.UserProfile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatFragment extends BaseFragment implements
    ChatMessageAdapter.MessageClickListener,
    ScreenCallbacks,
    ContactsCallback,
    CompletionListener
{

    /**
     * Number of rows fetched from the store per page, both for the first load and for each later
     * scroll page. prependDateSeparators also uses it to decide whether a page is the last one.
     */
    static int pageSize = 20;

    /**
     * Static, so every ChatFragment instance edits and searches the messages list through the same
     * monitor. The synchronized instance methods hold this monitor and the instance monitor
     * together.
     */
    static final Object lock = new Object();
    /**
     * Holds 0 until readArguments runs. It keys the chat listener, every store query and every
     * server call.
     */
    long userId;

    private Vibrator vibrator;
    /**
     * Paused in onPause and resumed in onResume. Adapter notifications, badge updates and
     * back-stack pops go through postWhenResumed on this handler.
     */
    private PausableHandler uiHandler;

    /**
     * Plain main-looper handler, used only to run statusRunnable with a delay.
     */
    private Handler mainHandler;

    private String userName, imageUrl;
    private int dialCode;
    private long number;

    private LinearLayoutManager layoutManager;
    private ChatMessageAdapter adapter;
    /**
     * Holds the newest item at index 0, mixing ChatMessage rows with HeaderItem date rows. It
     * stays null until MessageLoadTask finishes, and the adapter is built on this same list
     * object.
     */
    private List<ListItem> messages;
    private RecyclerView messageList;
    private EditText messageInput;
    private ViewGroup statusLayout;
    private TextView statusText;
    private ImageView sendButton;
    private Toolbar toolbar;

    private UserProfile currentUser;

    private PrettyTime prettyTime;
    private Calendar calendar;

    /**
     * Set to the list size once the first page has been installed.
     */
    private int loadedCount = 0;

    private TextView typingText;

    /**
     * Static, so the count is shared by all instances. It is raised and lowered by item clicks and
     * reset to 0 in clearSelection.
     */
    public static int selectedCount = 0;


    /**
     * True while the server was last told that text is being typed. setTypingStatus resets it when
     * that request fails.
     */
    boolean isTyping = false;

    /**
     * Opens ProfileFragment on top of mainContent and puts it on the back stack, so Back returns
     * to the chat. It does nothing while userId is 0 or negative.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (userId > 0) {
                Fragment f = ProfileFragment.newInstance(userId);
                getFragmentManager().beginTransaction()
                        .add(R.id.mainContent, f)
                        .addToBackStack("Profile")
                        .commit();
            }
        }
    };

    /**
     * The bundle keys written here are the ones readArguments reads back.
     */
    public static Fragment newInstance(long userId, String name, String imageUrl) {

        Fragment f = new ChatFragment();

        Bundle b = new Bundle();
        b.putLong("userId", userId);
        b.putString("userName", name);
        b.putString("imageUrl", imageUrl);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Both handlers use the main looper, so runnables posted through them touch views on the
        // UI thread.
        uiHandler = new PausableHandler(getActivity().getMainLooper());

        mainHandler = new Handler(Looper.getMainLooper());

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first so the two menu resources never stack. adapter is null until
        // the first page loads, and the normal menu is used then.
        menu.clear();
        if (adapter != null && adapter.getSelectionMode()) {
            getActivity().getMenuInflater().inflate(R.menu.fragment_chat_editmode, menu);
        } else {
            getActivity().getMenuInflater().inflate(R.menu.fragment_chat, menu);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The keyboard is hidden before the back stack is popped, while messageInput still has a
        // window token.
        if (id == android.R.id.home) {

            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

            getFragmentManager().popBackStack();

            return true;
        }

        // Every other item also hides the keyboard first.
        ContactUtils.hideKeyboard(getActivity(), messageInput);

        switch (id) {
            case R.id.menu_more_block:

                //Show confirmation dialog
                DialogUtils.showDialog(getActivity(),
                    getString(R.string.blockContact),
                    getString(R.string.blockContactConfirmation),
                    getString(R.string.yes),
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            blockUser();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                return true;

            case R.id.menu_more_profile:
                Fragment f = null;

                // Any exception from the three-argument factory falls back to the factory taking
                // userId only.
                try {
                    f = ProfileFragment.newInstance(userId, dialCode, number);
                } catch (Exception e) {
                    f = ProfileFragment.newInstance(userId);
                }

                getFragmentManager().beginTransaction()
                        .add(R.id.mainContent, f)
                        .addToBackStack("Profile")
                        .commit();

                return true;

            case R.id.chat_message_delete:

                // The loop deletes each selected row and may also delete the date header that
                // follows it. A header at i+1 is removed only when the selected message is the
                // first item or the item before it is not a ChatMessage, because that message is
                // then the only one of its day. Trace with [m0, H, m1, m2, H] and m0 selected: H
                // at index 1 goes, then m0, leaving [m1, m2, H]. i-- makes the loop look again at
                // the same index after the shift.
                if (adapter.getSelectionMode() &&
                    messages != null &&
                    messages.size() > 0) {

                    LocalDataStore store = LocalDataStore.getInstance(getActivity());
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i).isExpanded()) {
                            if (i < messages.size() - 1
                                && messages.get(i + 1) instanceof HeaderItem) {

                                if (i != 0
                                    && i - 1 >= 0
                                    && !(messages.get(i - 1) instanceof ChatMessage)) {


                                    messages.remove(i + 1);
                                } else if (i == 0) {
                                    messages.remove(i + 1);
                                }


                            }

                            // The store row is removed by getId before the list entry, while
                            // messages.get(i) still refers to that message.
                            store.deleteChatMessage(messages.get(i).getId());
                            messages.remove(i);
                            i--;
                        }
                    }

                    adapter.notifyDataSetChanged();
                    clearSelection();
                    ActivityCompat.invalidateOptionsMenu(getActivity());

                }

                return true;

            case R.id.chat_message_copy:

                // insert(0, …) prepends, so the oldest selected message comes first. With A at
                // index 0 and B at index 2 selected, the text becomes " B A", with a leading
                // space.
                StringBuilder sb = new StringBuilder();

                for (ListItem listItem : messages) {
                    if (listItem.isExpanded()) {
                        sb.insert(0, " " + listItem.getTitle());
                    }
                }

                // The toast and early return happen only when nothing was collected and no
                // selection is counted.
                if (sb.length() == 0 && selectedCount == 0) {
                    Toast.makeText(getActivity(), R.string.selectMessageToCopy, Toast.LENGTH_LONG)
                        .show();
                    return true;
                }

                ClipboardManager clipboard =
                        (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(getString(R.string.messageCopied),
                    sb.toString());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getActivity(), getString(R.string.messageCopied), Toast.LENGTH_LONG)
                    .show();


                // The selection is cleared after the copy, and the menu is invalidated so it
                // switches back to the normal menu.
                clearSelection();
                ActivityCompat.invalidateOptionsMenu(getActivity());
                return true;

        }

        // Returns false for items not handled here, leaving them to other handlers.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Runs after the view exists, because bindViews calls findViewById on getView().
        currentUser = AuthHelper.getCurrentUser(getActivity());

        prettyTime = new PrettyTime();
        calendar = Calendar.getInstance();

        bindViews();

        // readArguments must run before registerChatListener and the load task, since both use
        // userId.
        readArguments();

        registerChatListener();

        showUserName();

        // Loading runs in the background; the list and adapter are installed in onPostExecute.
        new MessageLoadTask().execute();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener is keyed by userId and put back in onResume.
        ChatListenerRegistry.removeUserListener(userId);
    }

    @Override
    public void onPause() {

        super.onPause();

        uiHandler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resuming first lets queued postWhenResumed runnables run before the calls below.
        uiHandler.resume();

        registerChatListener();

        showUserName();

        // showSeenStatus returns at once when the list is still null. This is the case on the
        // first resume, before MessageLoadTask has finished.
        showSeenStatus();

        scheduleStatusCheck();

        // Marks this user's messages read in the store, then recounts unread chats for the badge.
        markAsRead();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 110 is the request code passed to requestPermissions in checkCallPermission. A grant
        // retries blockUser, which now passes its permission check.
        if (requestCode == 110
            && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            blockUser();
        }
    }

    /**
     * Requires the fragment's view to exist. It wires the input watcher and the send button, and
     * makes the chat toolbar the activity's action bar with an up arrow.
     */
    private void bindViews() {

        messageList = (RecyclerView) getView().findViewById(R.id.lvMessages);
        messageInput = (EditText) getView().findViewById(R.id.txtMessage);
        statusLayout = (ViewGroup) getView().findViewById(R.id.layoutStatus);
        statusText = (TextView) getView().findViewById(R.id.txtStatus);
        sendButton = (ImageView) getView().findViewById(R.id.btnSend);
        userNameText = (TextView) getView().findViewById(R.id.user_name_in_chat);
        typingText = (TextView) getView().findViewById(R.id.user_typing_in_chat);

        messageInput.addTextChangedListener(inputWatcher);
        sendButton.setOnClickListener(sendClickListener);

        toolbar = (Toolbar) getView().findViewById(R.id.chat_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title is blank because the name is shown in userNameText instead.
        toolbar.setTitle("");
    }

    private void registerChatListener() {

        // Called from both onViewCreated and onResume under the same userId key.
        ChatListenerRegistry.putUserListener(userId, this);
    }

    private void readArguments() {

        // Assumes arguments were set, as newInstance does.
        Bundle b = getArguments();

        // userId stays 0 when the argument is missing, and the profile click then does nothing.
        userId = b.getLong("userId", 0);
        userName = b.getString("userName");
        imageUrl = b.getString("imageUrl");

    }

    private void showUserName() {

        // A null name leaves the name view's text unchanged.
        if (userName != null) {
            userNameText.setText(userName);
        }
    }

    private TextView userNameText;

    /**
     * CompletionListener callback that refreshes the unread badge.
     */
    @Override
    public void onComplete() {

        new UnreadCountTask().execute();
    }

    /**
     * Inserts a date header after each message that starts a new day.
     * The list is ordered newest first.
     */
    private List<ListItem> prependDateSeparators(List<ListItem> values) {

        // Works in place and returns the same list, so onLoadMore can ignore the return value.
        // Headers inserted at i+1 are visited on the next turn and skipped by the instanceof
        // check.
        if (values == null || values.size() <= 0) {
            return values;
        }

        for (int i = 0; i < values.size(); i++) {

            ListItem item = values.get(i);

            if (!(item instanceof ChatMessage)) { //Exclusively ChatMessage
                continue;
            }

            ChatMessage message = (ChatMessage) item;

            ChatMessage last = null;

            HeaderItem h = null;

            // For the first item of a later page, when earlier pages are already shown, the
            // comparison uses the timestamp of the last loaded item, which is cast to HeaderItem.
            // If that item is a ChatMessage, the cast throws, the exception is caught, and h stays
            // null.
            if (i == 0 && messages != null && messages.size() > 0) {

                last = new ChatMessage();
                try {
                    last.timestamp = ((HeaderItem) messages.get(messages.size() - 1)).getTimestamp();
                    h = createDateSeparator(last, message);
                } catch (Exception e) {
                    //The last loaded item is not a date header
                }
            } else {

                //Compare with the next message past i and add a
                // separator when the day changes
                ChatMessage next = values.size() - 1 > i ? ((ChatMessage) values.get(i + 1)) : null;

                if (next != null) {
                    h = createDateSeparator(message, next);
                }
            }

            // This adds a header after the last message when no other header was placed and the
            // list is shorter than pageSize, that is, on the oldest page. The size counted here
            // already includes the headers inserted on this pass.
            if (h == null
                && values != null
                && i == values.size() - 1
                && values.size() < pageSize) {

                h = createDateSeparator(message, null);
            }

            if (h != null) {
                values.add(i + 1, h);
            }
        }

        return values;
    }

    /**
     * Builds the header from the first argument's timestamp. The header is returned when the
     * second argument lies more days back from now than the first, according to
     * ContactUtils.daysBetween. For example, a first argument 0 days back and a second 1 day back
     * give a header, while the same day for both gives null. A null second argument always gives a
     * header, and a null first argument gives null.
     */
    private HeaderItem createDateSeparator(ChatMessage older, ChatMessage newer) {

        if (older == null) {
            return null;
        }

        long time = System.currentTimeMillis();
        long days = ContactUtils.daysBetween(time, older.timestamp, calendar);

        if (newer == null) {
            return new HeaderItem(older.timestamp, time, calendar);
        } else {
            long currentDays = ContactUtils.daysBetween(time, newer.timestamp, calendar);
            if (currentDays > days) {
                return new HeaderItem(older.timestamp, time, calendar);
            } else {
                return null;
            }
        }
    }

    private void markAsRead() {

        LocalDataStore.getInstance(getActivity()).markChatMessagesReadForUser(userId);
        new UnreadCountTask().execute();

    }

    private void scheduleStatusCheck() {

        // Any pending run is removed before reposting, so repeated calls collapse into one run a
        // second after the last call.
        mainHandler.removeCallbacks(statusRunnable);
        mainHandler.postDelayed(statusRunnable, 1000);
    }

    private void hideStatus() {

        statusLayout.setVisibility(View.GONE);
    }

    /**
     * Reports the newest message to the server as status 3 once it is an incoming message not yet
     * at that status. Any failure is saved with insertFailedStatus. On success the store row is
     * updated, and then the list entry found by messageId.
     */
    private Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {

            if (messages == null || messages.size() == 0) {
                return;
            }

            //Only the newest item, the topmost one, is checked
            ListItem item = messages.get(0);
            if (!(item instanceof ChatMessage)) {
                return;
            }

            final ChatMessage message = (ChatMessage) item;

            if (message == null) {
                return;
            }

            //Only incoming messages are reported as seen
            if (message.viewType != 1) {
                return;
            }

            // The status line belongs to sent messages, so it is hidden once the newest message is
            // incoming.
            statusLayout.setVisibility(View.GONE);

            //Already seen
            if (message.status == 3) {
                return;
            }

            // The fragment must still be attached, because the request below needs its context.
            if (getActivity() == null
                    || !isAdded()) {

                return;
            }

            //Now, we update our remote server
            String token = AuthHelper.getAuthToken(getContext());

            ApiService service = RetrofitClient.createService(getContext(),
                    ApiService.class,
                    token,
                    null,
                    new ThreadExecutor());

            // Passes the message's own timestamp as the status time.
            Call<ApiResponse<BaseResponse>> call = service.updateMessageStatus(message.messageId, 3, message.timestamp);
            call.enqueue(new Callback<ApiResponse<BaseResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {


                    LocalDataStore store = LocalDataStore.getInstance(getActivity());

                    if (response == null || !response.isSuccessful()) {

                        store.insertFailedStatus(message.messageId, message.userId, 3, message.timestamp);
                        return;
                    }

                    BaseResponse baseResponse = response.body().Data;
                    if (baseResponse == null
                            || baseResponse.statusCode != BaseResponse.STATUS_CODE_OK) {

                        store.insertFailedStatus(message.messageId, message.userId, 3, message.timestamp);
                        return;
                    }

                    store.updateMessageStatusByMessageId(message.messageId,
                            3,
                            message.timestamp);

                    int index = indexOfMessageId(message.messageId);

                    updateSentMessage(index,
                            message.messageId,
                            3,
                            message.timestamp);
                }

                @Override
                public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {

                    LocalDataStore store = LocalDataStore.getInstance(getActivity());

                    store.insertFailedStatus(message.messageId, message.userId, 3, message.timestamp);
                }
            });

        }
    };


    /**
     * Holds the lock while it reads the newest item. When that item is a sent message at status 3,
     * it shows the seen line; otherwise the line is hidden.
     */
    private void showSeenStatus() {

        synchronized (lock) {
            if (messages == null || messages.size() <= 0) {
                return;
            }

            ListItem item = messages.get(0);
            if (!(item instanceof ChatMessage)) {
                return;
            }

            ChatMessage message = (ChatMessage) item;

            if (message == null) {
                return;
            }

            //Only messages sent from here
            if (message.viewType != 0) {
                return;
            }

            //Seen
            if (message.status == 3) {
                Date date = new Date(message.timestamp);
                long daysBetween = ContactUtils.daysBetween(System.currentTimeMillis(),
                        message.timestamp,
                        calendar);

                String dateString = null;
                // The format is chosen by day distance. Today shows only the time, 1 day back
                // shows yesterday plus the time, and 2 to 362 days back shows the month and the
                // time. Anything else includes the year. KK gives hours 00 to 11, so 15:05 prints
                // as 03:05 with the PM marker of the locale.
                if (daysBetween == 0) {
                    dateString = new SimpleDateFormat("KK:mm aa").format(date);
                } else if (daysBetween == 1) {
                    dateString = getString(R.string.yesterday) + " " + new SimpleDateFormat("KK:mm aa").format(date);
                } else if (daysBetween > 1 && daysBetween < 363) {
                    dateString = new SimpleDateFormat("MMM KK:mm aa").format(date);
                } else {
                    dateString = new SimpleDateFormat("yyyy MMM KK:mm aa").format(date);
                }

                statusText.setText(String.format(getString(R.string.seen), dateString));
                statusLayout.setVisibility(View.VISIBLE);
                // The status line slides up from its own height to 0 over 500 ms.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ObjectAnimator.ofFloat(statusText,
                            "translationY",
                            statusText.getHeight(), 0F)
                            .setDuration(500)
                            .start();
                    }
                });
            } else {
                statusLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The local insert happens on the UI thread, and the server call goes to ContactUtils'
     * executor with the id returned by that insert. The input is cleared at the end, so
     * afterTextChanged reports that typing stopped.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (messages == null) {
                return;
            }

            String content = messageInput.getText().toString();

            if (content == null || content.equals("")) {
                return;
            }

            // The empty-text check above runs on the raw text; only the stored and sent content is
            // trimmed.
            content = content.trim();

            final String finalContent = content;

            final long localId = sendLocalMessage(userId, content);

            ContactUtils.getExecutor().submit(new Runnable() {
                @Override
                public void run() {

                    sendMessageRemote(localId, userId, finalContent);
                }
            });

            hideStatus();
            messageInput.setText("");
        }
    };


    /**
     * The new row starts with status 0 and viewType 0. viewType 0 is the value showSeenStatus
     * treats as sent from here.
     */
    private synchronized long sendLocalMessage(long userId, String content) {

        synchronized (lock) {

            ChatMessage message = new ChatMessage();
            message.timestamp = System.currentTimeMillis();
            message.content = content;
            message.status = 0;

            message.userId = userId;
            message.viewType = 0;
            message.userImage = imageUrl;
            message.userName = userName;

            LocalDataStore store = LocalDataStore.getInstance(getActivity());

            message.itemId = store.insertChatMessageWithoutId(message.viewType,
                    message.userId,
                    message.userName,
                    message.userImage,
                    message.timestamp,
                    message.content,
                    message.status, false);


            //Update the UI
            messages.add(0, message);

            // Compares the new message with the previous newest one. When they fall on different
            // days, a header goes at index 1, and both inserted rows are announced in one range.
            HeaderItem header = createDateSeparator(message, messages.size() > 1 ? (ChatMessage) messages.get(1) : null);

            if (header != null) {
                messages.add(1, header);
                adapter.notifyItemRangeInserted(0, 2);
            } else {
                adapter.notifyItemInserted(0);
            }

            // Index 0 is drawn at the bottom in the reversed layout, so this scroll shows the new
            // message.
            messageList.scrollToPosition(0);

            // This is the id returned by insertChatMessageWithoutId. sendMessageRemote and
            // markMessageFailed look the row up by it through indexOfItemId, which matches on
            // itemId.
            return message.itemId;
        }
    }

    /**
     * Changes only the model. Callers post notifyItemChanged themselves. Positions past the end
     * are ignored.
     */
    private synchronized void updateMessageStatus(int position, int status, long timestamp) {

        synchronized (lock){
            if (messages.size() > position) {

                ChatMessage m = (ChatMessage) messages.get(position);
                m.status = status;
                m.timestamp = timestamp;
            }
        }
    }
    /**
     * Also replaces messageId, so the delivered and seen callbacks, which search by messageId, can
     * find a row that was first added under a local id.
     */
    public synchronized void updateSentMessage(
        int index,
        long messageId,
        int status,
        long timestamp
    ) {

        synchronized (lock) {
            if (messages.size() > index) {

                ChatMessage m = (ChatMessage) messages.get(index);
                m.messageId = messageId;
                m.status = status;
                m.timestamp = timestamp;
            }
        }
    }

    /**
     * Returns the first ChatMessage whose messageId matches, or -1 for a null or empty list or no
     * match. Header rows are skipped.
     */
    public synchronized int indexOfMessageId(long messageId) {

        synchronized (lock) {
            if (messages == null || messages.size() == 0) {
                return -1;
            }

            for (int i = 0; i < messages.size(); i++) {

                ListItem item = messages.get(i);
                if (!(item instanceof ChatMessage)) {

                    continue;
                }

                ChatMessage cm = (ChatMessage) item;

                if (cm.messageId == messageId) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Matches on itemId. Unlike indexOfMessageId, messages must not be null here.
     */
    public synchronized int indexOfItemId(long itemId) {

        synchronized (lock) {

            for (int i = 0; i < messages.size(); i++) {

                ListItem item = messages.get(i);
                if (!(item instanceof ChatMessage)) {
                    continue;
                }

                ChatMessage cm = (ChatMessage) item;

                if (cm.itemId == itemId) {
                    return i;
                }
            }


            return -1;
        }
    }

    /**
     * Blocking goes ahead only when CALL_PHONE is already granted. Otherwise checkCallPermission
     * asks for it, and onRequestPermissionsResult calls this method again after a grant.
     */
    private void blockUser() {

        if (!checkCallPermission())
            return;

        String token = AuthHelper.getAuthToken(getActivity());

        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, uiHandler);

        final ProgressDialog dialog = ProgressDialog.show(getActivity(),
            getString(R.string.blockContact),
            getString(R.string.blockingContact));

        Call<ApiResponse<BlockUserResponse>> call = service.blockUser(userId);

        call.enqueue(new Callback<ApiResponse<BlockUserResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BlockUserResponse>> call, Response<ApiResponse<BlockUserResponse>> response) {

                // The progress dialog is dismissed first on every outcome.
                dialog.dismiss();

                if (response == null || !response.isSuccessful()) {

                    Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                ApiResponse<BlockUserResponse> apiResponse = response.body();
                if (apiResponse == null || apiResponse.Data.statusCode != BaseResponse.STATUS_CODE_OK) {

                    Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                AppPreferences p = new AppPreferences(getActivity());

                //Delete the local messages with this user
                LocalDataStore.getInstance(getActivity())
                    .deleteChatMessagesForUser(userId);

                //Add this user to the set of blocked users
                if (apiResponse.Data.blockedUser != null) {
                    BlockedUser[] bl = p.getBlockList();
                    // Arrays.asList returns a fixed-size list, so it is copied into a LinkedList
                    // before the add.
                    List<BlockedUser> list = new LinkedList(Arrays.asList(bl));

                    list.add(apiResponse.Data.blockedUser);
                    p.setBlockList(list.toArray(new BlockedUser[]{}));
                }

                // Leaving the chat waits until the fragment is resumed, because the response can
                // arrive while paused.
                uiHandler.postWhenResumed(new Runnable() {
                    @Override
                    public void run() {

                        getFragmentManager().popBackStack();

                    }
                });


            }

            @Override
            public void onFailure(Call<ApiResponse<BlockUserResponse>> call, Throwable t) {

                dialog.dismiss();

                Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Returns true only when the permission is already granted. Otherwise it shows a rationale
     * dialog whose OK requests the permission, or requests it directly, and returns false.
     */
    private boolean checkCallPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {

                DialogUtils.showMessageWithOk(getActivity(), null, getString(R.string.accessCallPhonePermissionExplaination),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 110);
                        }
                    });

            } else {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 110);
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Counts unread chats off the UI thread and hands the number to MainActivity's badge once the
     * fragment is resumed. Exceptions from the badge update are swallowed.
     */
    private class UnreadCountTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            return LocalDataStore.getInstance(getContext()).getUnreadChatCount();
        }

        @Override
        protected void onPostExecute(final Integer count) {
            super.onPostExecute(count);

            uiHandler.postWhenResumed(new Runnable() {
                @Override
                public void run() {

                    try {
                        MainActivity.updateChatBadge(count);
                    } catch (Exception e) {
                        //ignored
                    }

                }
            });

        }
    }

    /**
     * Defers the adapter update until the fragment is resumed.
     */
    public synchronized void notifyItemChangedAt(final int index) {

        uiHandler.postWhenResumed(new Runnable() {
            @Override
            public void run() {

                adapter.notifyItemChanged(index);
            }
        });
    }

    /**
     * Reads page 1 and adds the date headers in the background, then builds the adapter and layout
     * on the UI thread.
     */
    private class MessageLoadTask extends AsyncTask<Void, Void, List<ListItem>> {
        @Override
        protected List<ListItem> doInBackground(Void... params) {

            return loadMessages();
        }

        @Override
        protected void onPostExecute(List<ListItem> listItems) {
            super.onPostExecute(listItems);

            onMessagesLoaded(listItems);
        }

        protected List<ListItem> loadMessages(Void... params) {


            List<ListItem> values =
                LocalDataStore.getInstance(getActivity())
                    .getChatMessagesPage(userId, 1, pageSize);

            values = prependDateSeparators(values);

            return values;
        }

        protected void onMessagesLoaded(List<ListItem> values) {

            messages = values;
            layoutManager = new LinearLayoutManager(getActivity());
            adapter = new ChatMessageAdapter(getActivity(), messages, ChatFragment.this);

            // Reverse layout with stack-from-end puts index 0, the newest message, at the bottom
            // and anchors short lists there.
            layoutManager.setReverseLayout(true);
            layoutManager.setStackFromEnd(true);
            messageList.setAdapter(adapter);
            messageList.setLayoutManager(layoutManager);
            messageList.addOnScrollListener(new EndlessRecyclerScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int currentPage, int totalItemsCount) {

                    // Page 1 came from doInBackground, so only later pages are read here. These
                    // reads run in the scroll callback.
                    if (currentPage == 1) { //We've loaded this already
                        return;
                    }

                    final List<ListItem> items =
                        LocalDataStore.getInstance(getActivity())
                            .getChatMessagesPage(userId, currentPage, pageSize);

                    if (items == null || items.size() == 0) {
                        return;
                    }

                    prependDateSeparators(items);

                    // The size before the append is the first inserted position. Older pages go to
                    // the end of the list, which is the top of the screen.
                    final int previousSize = messages.size();

                    messages.addAll(items);

                    uiHandler.postWhenResumed(new Runnable() {
                        @Override
                        public void run() {

                            adapter.notifyItemRangeInserted(previousSize, items.size());
                        }
                    });

                }
            });
            loadedCount = messages.size();
            messageList.scrollToPosition(0);
        }
    }

    /**
     * The full row is read from the store by message id. A message already in the list is ignored,
     * which stops a repeated push from adding it twice.
     */
    @Override
    public synchronized void onNewMessage(com.dortazo.app.models.ChatMessage message) {

        final ChatMessage chatMessage =
            LocalDataStore.getInstance(getActivity())
                .getChatMessageByMessageId(message.id);

        // Until the first page has loaded there is no list to add to; the message is already in
        // the store.
        if (chatMessage == null || messages == null) {
            return;
        }

        if (indexOfMessageId(message.id) != -1) {
            return;
        }

        // The new message goes to index 0, with a header after it when it starts a new day
        // compared with the previous newest row.
        messages.add(0, chatMessage);

        final HeaderItem header = createDateSeparator(chatMessage, messages.size() > 1 ? (ChatMessage) messages.get(1) : null);

        if (header != null) {//We have a new separator on the end
            messages.add(1, header);
        }

        uiHandler.postWhenResumed(new Runnable() {
            @Override
            public void run() {

                // The index is looked up again when the runnable runs, since the list may have
                // changed while paused.
                int index = indexOfMessageId(chatMessage.messageId);

                if (header != null) {
                    adapter.notifyItemRangeInserted(index, 2);
                } else {
                    adapter.notifyItemInserted(index);
                }

                messageList.scrollToPosition(0);
                // Restarts the status check so the new incoming message is reported as seen.
                scheduleStatusCheck();
            }
        });

        // The vibration happens at once, even while UI updates are deferred.
        vibrator.vibrate(200);
    }

    /**
     * Sets status 2 and the reported date on the matching row. Events for messages not in the list
     * are ignored.
     */
    @Override
    public synchronized void onMessageDelivered(MessageInfo messageInfo) {
        final int index = indexOfMessageId(messageInfo.messageId);

        if (index == -1) {
            return;
        }

        updateMessageStatus(index, 2, messageInfo.date);

        uiHandler.postWhenResumed(new Runnable() {
            @Override
            public void run() {

                adapter.notifyItemChanged(index);
            }
        });
    }

    /**
     * Runs on the executor thread and blocks on call.execute(). Every failure path, including no
     * network, a bad response or an IOException, writes status 4 to the store and then to the list
     * row.
     */
    private void sendMessageRemote(long localId, final long userId, String content) {

        String token = AuthHelper.getAuthToken(getActivity());
        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token);

        LocalDataStore store = LocalDataStore.getInstance(getActivity());

        if (ContactUtils.isNetworkAvailable(getActivity())) {

            Call<ApiResponse<SendChatMessageResponse>> call = service.sendChatMessage(localId, userId, content);


            try {
                Response<ApiResponse<SendChatMessageResponse>> response = call.execute();

                if (response == null || !response.isSuccessful() || response.body() == null) {

                    store.updateChatStatusById(localId, 4);

                    markMessageFailed(localId);

                    return;
                }

                SendChatMessageResponse body = response.body().Data;

                if (body == null || body.statusCode != BaseResponse.STATUS_CODE_OK) {

                    store.updateChatStatusById(localId, 4);

                    markMessageFailed(localId);

                    return;
                }


                //This is the appropriate one to update
                int index = indexOfItemId(localId); //currently localId is temporary

                //Update ListItem's object id to reflect 'body.messageId'
                updateSentMessage(index, body.messageId, 1, body.date);

                store.updateChatMessageIdAndStatus(localId,
                    body.messageId,
                    1,
                    body.date);


                uiHandler.postWhenResumed(new Runnable() {
                    @Override
                    public void run() {

                        adapter.notifyItemChanged(index);
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();

                store.updateChatStatusById(localId, 4);

                markMessageFailed(localId);

            }
        } else {


            store.updateChatStatusById(localId, 4);

            markMessageFailed(localId);
        }
    }

    /**
     * Does nothing when the row is no longer in the list. Otherwise it sets status 4 with the
     * current time and posts a redraw.
     */
    private void markMessageFailed(long localId) {

        final int index = indexOfItemId(localId);

        if (index == -1) {
            return;
        }


        updateMessageStatus(index, 4, System.currentTimeMillis());

        uiHandler.postWhenResumed(new Runnable() {
            @Override
            public void run() {

                adapter.notifyItemChanged(index);
            }
        });
    }


    @Override
    public synchronized void onMessageSeen(MessageInfo messageInfo) {

        // Events for messages not in the list are ignored.
        final int index = indexOfMessageId(messageInfo.messageId);

        if (index == -1) {
            return;
        }

        // Same as onMessageDelivered, but with status 3, which this class treats as seen.
        updateMessageStatus(index, 3, messageInfo.date);

        uiHandler.postWhenResumed(new Runnable() {
            @Override
            public void run() {

                adapter.notifyItemChanged(index);
            }
        });
    }


    /**
     * Posts to messageList so the visibility change runs on the UI thread whatever thread calls
     * this.
     */
    @Override
    public synchronized void onTypingChanged(UserFlag item) {

        if (item.flag) {

            messageList.post(new Runnable() {
                @Override
                public void run() {

                    typingText.setVisibility(View.VISIBLE);
                }
            });
        } else {
            messageList.post(new Runnable() {
                @Override
                public void run() {

                    typingText.setVisibility(View.GONE);

                }
            });
        }

    }

    /**
     * Acts only in selection mode. Each click flips the row's selection and adjusts selectedCount,
     * and when the count reaches 0 selection mode ends.
     */
    @Override
    public void onItemClick(View v) {

        int position = messageList.getChildAdapterPosition(v);
        if (adapter.getSelectionMode() && messages != null & messages.size() > 0) {
            messages.get(position).toggle();

            if (messages.get(position).isExpanded()) {
                selectedCount++;
            } else {
                selectedCount--;
            }
            adapter.notifyDataSetChanged();


            if (selectedCount <= 0) {
                clearSelection();
            }
        }
    }

    /**
     * Starts selection mode with the pressed row selected, vibrates for 100 ms, and invalidates
     * the menu so onPrepareOptionsMenu switches to the edit menu. It returns false when selection
     * mode is already on.
     */
    @Override
    public boolean onItemLongClick(View v) {

        int position = messageList.getChildAdapterPosition(v);

        if (!adapter.getSelectionMode()) {
            adapter.setSelectionMode(true);

            messages.get(position).toggle();
            selectedCount++;
            adapter.notifyDataSetChanged();
            vibrator.vibrate(100);
            ActivityCompat.invalidateOptionsMenu(getActivity());
            return true;
        }

        return false;
    }

    /**
     * Un-toggles every selected row, leaves selection mode, resets the count and refreshes the
     * menu. It does nothing before the adapter exists.
     */
    private void clearSelection() {

        if (adapter != null) {

            for (ListItem item : messages) {
                if (item.isExpanded()) {
                    item.toggle();
                }
            }
        }

        if (adapter != null) {
            adapter.setSelectionMode(false);

            adapter.notifyDataSetChanged();

            selectedCount = 0;
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    /**
     * Sends a typing status only on changes between empty and non-empty text. Typing "h" sends
     * true, and further characters send nothing. Clearing the field sends false.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            int length = s.length();

            if (length > 0 && !isTyping) {

                isTyping = true;
                setTypingStatus(true);

            } else if (length == 0 && isTyping) {
                isTyping = false;
                setTypingStatus(false);
            }

        }
    };

    /**
     * The isTyping parameter hides the field of the same name, so the callbacks write the field
     * through ChatFragment.this. On a failed request the field flips back, and the next edit sends
     * the status again.
     */
    private void setTypingStatus(final boolean isTyping) {

        String authToken = AuthHelper.getAuthToken(getContext());

        ApiService service = RetrofitClient.createService(getContext(),
                ApiService.class,
                authToken);

        Call<ApiResponse<BaseResponse>> call = service.sendTypingStatus(userId,
                isTyping);

        call.enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call,
                                   Response<ApiResponse<BaseResponse>> response) {

                if (response == null || !response.isSuccessful()) {
                    ChatFragment.this.isTyping = !isTyping;
                }

            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {

                ChatFragment.this.isTyping = !isTyping;
            }
        });

    }

    /**
     * Back leaves the selection mode first.
     */
    @Override
    public boolean onKey(int keyCode, KeyEvent event) {

        // Returns false only when Back ends selection mode here. Every other key, and Back outside
        // selection mode, returns true.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter != null && adapter.getSelectionMode()) {

            clearSelection();

            return false;
        }

        return true;
    }
}
