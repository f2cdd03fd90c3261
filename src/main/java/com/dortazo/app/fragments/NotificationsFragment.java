/*
 * Builds a screen with two lists: notifications read from the local store, and friend requests
 * fetched from the server one page at a time. onViewCreated looks up the views and marks all
 * notifications read. Each onResume then reloads the local notifications and page 1 of the
 * requests, and scrolling the horizontal request list asks for later pages through loadRequests.
 * Accepting a request runs respondToRequest and then removeRequest, while cancelling calls
 * removeRequest after a confirm dialog; both change the shared requests list that requestsAdapter
 * shows. Every network callback first checks that the fragment is still attached.
 */
package com.dortazo.app.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.adapters.NotificationAdapter;
import com.dortazo.app.adapters.ReceivedRequestsAdapter;
import com.dortazo.app.callbacks.EndlessRecyclerScrollListener;
import com.dortazo.app.callbacks.MatchListener;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.Notification;
import com.dortazo.app.gcm.ChatListenerRegistry;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.exceptions.ParseException;
import com.dortazo.app.http.exceptions.ServerException;
import com.dortazo.app.http.models.response.RequestsResponse;
import com.dortazo.app.models.FriendRequest;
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
 * Shows locally stored notifications and the friend requests received from the server, loaded page
 * by page. It receives match callbacks through the registry's active listeners only between
 * onResume and onPause.
 */
public class NotificationsFragment extends BaseFragment implements
        NotificationAdapter.NotificationClickListener,
        ReceivedRequestsAdapter.RequestListener,
        MatchListener {
    private Toolbar toolbar;
    private RecyclerView notificationsList;
    private NotificationAdapter notificationsAdapter;
    /**
     * Rows shown by notificationsAdapter. This field is replaced on each loadNotifications call,
     * and onNotificationClick indexes it by adapter position.
     */
    private List<Notification> notifications;
    private ViewGroup statusLayout;
    private AVLoadingIndicatorView progressIndicator;
    private TextView statusText;
    /**
     * Slides the arrow hint after a non-empty page 1 of requests is shown. slideListener reacts
     * when the slide ends.
     */
    private Animation slideAnimation;
    private ImageView arrowImage;
    private ViewGroup requestsStatusLayout;
    /**
     * Paused in onPause and resumed in onResume. It is passed to every service created here, and
     * it posts the adapter updates for later request pages.
     */
    private PausableHandler handler;
    private TextView messagesCountText;
    private TextView requestsCountText;
    private Button sendRequestsButton;
    private TextView requestsStatusText;
    private RecyclerView requestsList;
    private ReceivedRequestsAdapter requestsAdapter;
    /**
     * Backing list of requestsAdapter: page 1 replaces it, later pages extend it and removeRequest
     * shrinks it. The click handlers index it by adapter position.
     */
    private List<FriendRequest> requests;
    private AVLoadingIndicatorView requestsProgress;

    public static Fragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Lets this fragment receive onOptionsItemSelected, which handles the toolbar's up arrow.
        setHasOptionsMenu(true);
        handler = new PausableHandler(Looper.getMainLooper());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // All items are removed, so this screen shows no menu entries beside the up arrow.
        menu.clear();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cleared again on every prepare, so the menu stays empty each time it is shown.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run before onResume calls loadNotifications and loadRequests, because
        // those methods use the view fields it sets.
        initViews();
        // Runs once per view creation, before onResume reads the notifications back from the same
        // local store.
        markAllRead();
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatListenerRegistry.removeActiveListener(this);
        // Paused together with the listener removal above, and resumed in onResume before the
        // lists reload.
        handler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.resume();
        ChatListenerRegistry.addActiveListener(this);
        // Both lists reload on every resume, so coming back from a pushed screen refreshes them.
        // Requests restart at page 1, which replaces the requests list.
        loadNotifications();
        loadRequests(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in initViews. It pops the top back stack
        // entry.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    private void initViews() {
        // Every lookup goes through getView(), so this method works only after onCreateView has
        // returned the inflated layout.
        toolbar = (Toolbar) getView().findViewById(R.id.notifications_toolbar);
        notificationsList = (RecyclerView) getView().findViewById(R.id.lvNotifications);
        statusLayout = (ViewGroup) getView().findViewById(R.id.layoutStatus);
        progressIndicator = (AVLoadingIndicatorView) getView().findViewById(R.id.progress);
        progressIndicator.setIndicator(new LoadingIndicatorStyle());
        statusText = (TextView) getView().findViewById(R.id.txtStatus);
        arrowImage = (ImageView) getView().findViewById(R.id.arrow_slide_animation);
        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slide_to_left);
        slideAnimation.setAnimationListener(slideListener);

        requestsList = (RecyclerView) getView().findViewById(R.id.lvRequests);
        requestsStatusLayout = (ViewGroup) getView().findViewById(R.id.layoutStatusRequests);
        requestsProgress = (AVLoadingIndicatorView) getView().findViewById(R.id.progressRequests);
        requestsProgress.setIndicator(new LoadingIndicatorStyle());
        requestsStatusText = (TextView) getView().findViewById(R.id.txtStatusRequests);
        requestsCountText = (TextView) getView().findViewById(R.id.txtRequestsNumber);
        messagesCountText = (TextView) getView().findViewById(R.id.txtMessagesNumber);

        sendRequestsButton = (Button) getView().findViewById(R.id.send_requests);
        sendRequestsButton.setOnClickListener(sendRequestsListener);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An empty title leaves only the up arrow on the toolbar.
        toolbar.setTitle("");
    }

    private void markAllRead() {
        // Updates the local store only. The counts on screen come from loadNotifications.
        LocalDataStore.getInstance(getActivity()).markAllNotificationsRead();
    }

    /**
     * When the arrow slide finishes, the arrow and the requests status layout are hidden.
     * showRequests starts the slide again on each non-empty page 1.
     */
    Animation.AnimationListener slideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            arrowImage.setVisibility(View.GONE);
            requestsStatusLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Used only for page 1; loadRequests appends later pages itself. It returns early when the
     * fragment is detached, because the views and getActivity could not be used.
     */
    private void showRequests(List<FriendRequest> requests) {
        if (!isAdded() || getActivity() == null)
            return;

        requestsProgress.hide();
        if (requests != null && requests.size() > 0) {
            requestsStatusLayout.setVisibility(View.GONE);
            requestsStatusText.setVisibility(View.GONE);
            // A new horizontal manager is created on each call, and the endless listener below is
            // bound to this same manager.
            final LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            // The adapter gets the same list object that the requests field holds; loadRequests
            // and removeRequest change that field and then notify this adapter.
            requestsAdapter = new ReceivedRequestsAdapter(getActivity(), requests, this);
            requestsList.setLayoutManager(manager);
            // The count is the size of page 1. Later pages do not update this text, while removals
            // in removeRequest do.
            requestsCountText.setText(String.format(getActivity().getString(R.string.new_requests), requests.size()));
            // The list keeps one divider and one endless listener, however often page 1 is shown.
            if (requestsList.getItemDecorationCount() == 0)
                requestsList.addItemDecoration(new DividerItemDecoration(getActivity(),
                        LinearLayoutManager.HORIZONTAL));
            requestsList.setAdapter(requestsAdapter);
            arrowImage.setVisibility(View.VISIBLE);
            arrowImage.startAnimation(slideAnimation);

            requestsList.clearOnScrollListeners();
            // onLoadMore hands its page number to loadRequests, whose branch for pages other than
            // 1 appends to requests.
            requestsList.addOnScrollListener(new EndlessRecyclerScrollListener(manager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    loadRequests(page);
                }
            });
        } else {
            // On a null or empty page 1, the status layout stays visible with the no-requests
            // text.
            requestsStatusLayout.setVisibility(View.VISIBLE);
            requestsStatusText.setVisibility(View.VISIBLE);
            requestsStatusText.setText(getString(R.string.noRequestsAtTheMoment));
            // Detaching the adapter keeps rows from an earlier load off the screen.
            requestsList.setAdapter(null);
        }
    }

    /**
     * Fetches one page of received requests. Page 1 replaces the list and rebuilds the view
     * through showRequests, and any other page is appended to the existing list.
     */
    private void loadRequests(int page) {
        String token = AuthHelper.getAuthToken(getActivity());

        // The status layout and spinner are shown before every call, including the later pages
        // fetched while scrolling.
        requestsStatusLayout.setVisibility(View.VISIBLE);
        requestsProgress.show();
        requestsStatusText.setVisibility(View.GONE);

        // Each call builds a service with the current auth token and the shared handler. enqueue
        // delivers the reply to the callback asynchronously.
        RetrofitClient.createService(getContext(), ApiService.class, token, handler).getRequests(0, page).enqueue(new Callback<ApiResponse<RequestsResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<RequestsResponse>> call, Response<ApiResponse<RequestsResponse>> response) {
                // A reply can arrive after the fragment is detached; in that case no view is
                // touched.
                if (!isAdded() || getActivity() == null)
                    return;

                requestsProgress.hide();
                if (response != null && response.isSuccessful()) {
                    // A successful HTTP reply with no body or no Data gets the same error text as
                    // a failed reply.
                    if (response.body() == null || response.body().Data == null) {
                        requestsStatusText.setText(getString(R.string.errorLoadingRequests));
                        return;
                    }

                    final RequestsResponse requestsResponse = response.body().Data;

                    // page is the method's parameter, captured by the anonymous callback.
                    if (page == 1) {
                        requests = new ArrayList<>();
                        requests = requestsResponse.requests;
                        showRequests(requests);
                    } else {
                        // size is taken before the append. Example: 10 rows plus a page of 5 gives
                        // notifyItemRangeInserted(10, 5). If the page has no requests list,
                        // nothing is appended and the inserted range is 0.
                        final int size = requests.size();
                        if (requestsResponse.requests != null)
                            requests.addAll(requestsResponse.requests);
                        // The insert notice goes through the handler's postWhenResumed instead of
                        // being called directly.
                        handler.postWhenResumed(new Runnable() {
                            @Override
                            public void run() {
                                requestsAdapter.notifyItemRangeInserted(size, requests.size() - size);
                            }
                        });
                    }
                } else {
                    // A non-2xx reply shows the error text and leaves the requests list unchanged.
                    requestsStatusText.setVisibility(View.VISIBLE);
                    requestsStatusText.setText(getString(R.string.errorLoadingRequests));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<RequestsResponse>> call, Throwable throwable) {
                if (!isAdded() || getActivity() == null)
                    return;

                // The status layout stays visible, with the spinner replaced by a message.
                requestsStatusLayout.setVisibility(View.VISIBLE);
                requestsProgress.hide();
                requestsStatusText.setVisibility(View.VISIBLE);

                // Each failure type maps to its own message. A ParseException relaunches the app
                // from its launch intent instead of showing text.
                if (throwable instanceof SocketTimeoutException) {
                    requestsStatusText.setText(getString(R.string.requestTimedOut));
                } else if (throwable instanceof ConnectTimeoutException) {
                    requestsStatusText.setText(getString(R.string.errorConnectingToServer));
                } else if (throwable instanceof ServerException) {
                    requestsStatusText.setText(getString(R.string.errorVerifyingAccount));
                } else if (throwable instanceof ParseException) {
                    //restart app
                    Intent i = getActivity().getPackageManager()
                            .getLaunchIntentForPackage(getActivity().getPackageName());
                    // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing instance of
                    // the launch activity in its task.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    requestsStatusText.setText(getString(R.string.errorConnectingToServer));
                }
            }
        });
    }

    /**
     * Sends an action for one request. In this class it is called only with action 1 (accept). On
     * a server OK the request is then deleted through removeRequest. Requests with a non-positive
     * id are ignored.
     */
    private void respondToRequest(final FriendRequest request, int action) {
        if (request == null || request.id <= 0)
            return;

        String token = AuthHelper.getAuthToken(getActivity());
        // Built on each call with the current token and the shared handler, like the other
        // requests here.
        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);
        requestsStatusLayout.setVisibility(View.VISIBLE);
        requestsProgress.show();

        service.updateRequest(request.id, action).enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                // A reply can arrive after the fragment is detached, as in loadRequests.
                if (!isAdded() || getActivity() == null)
                    return;

                // The spinner and status layout are hidden on every reply while attached, success
                // or not.
                requestsProgress.hide();
                requestsStatusLayout.setVisibility(View.GONE);

                // Only a 2xx reply whose Data carries STATUS_CODE_OK leads on to removeRequest. A
                // 2xx reply with any other status code changes nothing on screen.
                if (response != null && response.isSuccessful()) {
                    if (response.body() != null && response.body().Data != null
                            && response.body().Data.statusCode == BaseResponse.STATUS_CODE_OK) {
                        // The deletion is a second network call, so the row stays in the list
                        // until that call also returns OK.
                        removeRequest(request.id);
                    }
                } else
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable throwable) {
                if (!isAdded() || getActivity() == null)
                    return;

                requestsProgress.hide();
                requestsStatusLayout.setVisibility(View.GONE);

                // Both timeout types give the connection message. A ParseException shows a restart
                // hint here instead of relaunching the app as loadRequests does.
                if (throwable instanceof SocketTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                } else if (throwable instanceof ConnectTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                } else if (throwable instanceof ServerException) {
                    Snackbar.make(getView(), getString(R.string.errorVerifyingAccount), Snackbar.LENGTH_SHORT).show();
                } else if (throwable instanceof ParseException) {
                    Snackbar.make(getView(), getString(R.string.errorAuthRestartApp), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(getView(), getString(R.string.errorWhileSendingRequest), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Deletes a request on the server. On OK it removes the request locally, refreshes the count
     * and notifies the adapter. The request is found by its id when the reply arrives, because
     * rows may have been removed or the list reloaded since the click.
     */
    private void removeRequest(final long requestId) {
        String token = AuthHelper.getAuthToken(getActivity());
        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token, handler);

        service.deleteRequest(requestId).enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                if (!isAdded() || getActivity() == null)
                    return;

                if (response != null && response.isSuccessful()) {

                    // Example: with ids 7, 9 and 12 and requestId 9, position becomes 1. An absent
                    // id leaves it at -1, and nothing is changed. The loop never stops early, so
                    // with duplicate ids the last match wins.
                    int position = -1;
                    for (int i = 0; requests != null && i < requests.size(); i++) {
                        if (requests.get(i).id == requestId)
                            position = i;
                    }
                    // Removal needs both a local match and STATUS_CODE_OK in the body.
                    if (position >= 0 && response.body() != null && response.body().Data != null
                            && response.body().Data.statusCode == BaseResponse.STATUS_CODE_OK) {
                        requests.remove(position);
                        requestsCountText.setText(String.format(getActivity().getString(R.string.new_requests), requests.size()));
                        // Only the removed row is animated. This works because the adapter was
                        // given this same list in showRequests.
                        requestsAdapter.notifyItemRemoved(position);
                        // The list stays attached when it becomes empty; only the status text
                        // changes.
                        if (requests.size() == 0) {
                            requestsStatusText.setText(getString(R.string.noRequestsAtTheMoment));
                        }
                    }
                } else {
                    // A non-2xx reply keeps the row and shows a snackbar.
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable throwable) {
                if (!isAdded() || getActivity() == null)
                    return;

                // Uses the same failure-to-message mapping as respondToRequest.
                if (throwable instanceof SocketTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                } else if (throwable instanceof ConnectTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                } else if (throwable instanceof ServerException) {
                    Snackbar.make(getView(), getString(R.string.errorVerifyingAccount), Snackbar.LENGTH_SHORT).show();
                } else if (throwable instanceof ParseException) {
                    Snackbar.make(getView(), getString(R.string.errorAuthRestartApp), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(getView(), getString(R.string.errorWhileSendingRequest), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Reads the notifications from the local store on every call, replacing the field and building
     * a fresh adapter. It is called from onResume and onMatchFound.
     */
    private void loadNotifications() {
        notifications = LocalDataStore.getInstance(getActivity()).getNotifications();
        if (notifications != null && notifications.size() > 0) {
            statusLayout.setVisibility(View.GONE);
            messagesCountText.setVisibility(View.VISIBLE);
            messagesCountText.setText(String.format(getActivity().getString(R.string.new_messages), notifications.size()));

            notificationsAdapter = new NotificationAdapter(getActivity(), notifications, this);
            notificationsList.setAdapter(notificationsAdapter);
            notificationsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            // With no stored notifications, the status layout shows the empty text with its
            // spinner hidden.
            statusLayout.setVisibility(View.VISIBLE);
            progressIndicator.hide();
            statusText.setText(getString(R.string.noNotificationsYet));
        }
    }

    @Override
    public void onNotificationClick(View view) {
        // The row's adapter position indexes notifications, the same list given to
        // notificationsAdapter.
        int position = notificationsList.getChildAdapterPosition(view);
        Notification notification = notifications.get(position);

        if (notification == null)
            return;

        // Types 1, 2 and 8 open the profile of notification.userId. Type 4 opens general messages
        // and type 3 shows an update dialog, each only when data is non-empty. Any other type does
        // nothing.
        switch (notification.type) {
            case 1:
                Fragment fragment = ProfileFragment.newInstance(notification.userId);
                // add, not replace, keeps this fragment underneath, so popping the Profile entry
                // returns here.
                getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
                break;
            case 4:
                if (notification.data != null && notification.data.size() > 0) {
                    fragment = GeneralMessagesFragment.newInstance();
                    getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Message").commit();
                }
                break;
            case 3:
                if (notification.data != null && notification.data.size() > 0) {
                    // Missing keys fall back to empty text, an empty URL and not mandatory.
                    String updateText = "";
                    String updateUrl = "";
                    boolean mandatory = false;

                    if (notification.data.containsKey("text"))
                        updateText = notification.data.get("text");
                    if (notification.data.containsKey("updateUrl"))
                        updateUrl = notification.data.get("updateUrl");
                    if (notification.data.containsKey("isMandatory"))
                        mandatory = Boolean.valueOf(notification.data.get("isMandatory"));

                    // The last argument is the negation of mandatory. Example: isMandatory=true
                    // passes false.
                    DialogUtils.showUpdateDialog(MainActivity.instance, updateText, updateUrl, !mandatory);
                }
                break;
            case 2:
                fragment = ProfileFragment.newInstance(notification.userId);
                getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
                break;
            case 8:
                fragment = ProfileFragment.newInstance(notification.userId);
                getFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Profile").commit();
                break;
        }
    }

    @Override
    public void onMatchFound(Notification notification) {
        if (getActivity() == null || !isAdded())
            return;

        // runOnUiThread runs the reload at once when already on the UI thread and posts it
        // otherwise, so a caller on any thread is handled.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadNotifications();
            }
        });
    }

    View.OnClickListener sendRequestsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the sent requests screen on top of this one; popping the Requests entry
            // returns here.
            Fragment f = SentRequestsFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.mainContent, f).addToBackStack("Requests").commit();
        }
    };

    @Override
    public void onAcceptClick(View view) {
        // The position indexes requests, the list requestsAdapter was built with.
        int position = requestsList.getChildAdapterPosition(view);
        FriendRequest request = requests.get(position);
        respondToRequest(request, 1);
    }

    @Override
    public void onCancelClick(View view) {
        // Position and request are captured before the dialog opens. A Yes click then removes this
        // request by id, even if rows shift while the dialog is open.
        final int position = requestsList.getChildAdapterPosition(view);
        final FriendRequest request = requests.get(position);

        DialogUtils.showDialog(getActivity(), getString(R.string.cancelRequest), getString(R.string.cancelRequestConfirm),
                getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling skips respondToRequest and deletes the request directly.
                        removeRequest(request.id);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onItemClick(View view) {
        int position = requestsList.getChildAdapterPosition(view);
        FriendRequest request = requests.get(position);
        // Opens the profile of the request's userId on top of this screen.
        Fragment f = ProfileFragment.newInstance(request.userId);
        getFragmentManager().beginTransaction().add(R.id.mainContent, f).addToBackStack("Profile").commit();
    }
}
