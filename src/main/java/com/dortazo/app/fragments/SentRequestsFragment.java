/*
 * Lists the friend requests the user has sent, page by page, and lets the user cancel one or open
 * the recipient's profile. onViewCreated sets up views and loads page 1. That response replaces
 * the requests field and builds the adapter plus an endless scroll listener, whose onLoadMore
 * calls loadRequests for later pages. Later pages are appended to the same list that was handed to
 * the adapter. Every append or removal here is followed by the matching adapter notification. A
 * PausableHandler is paused and resumed with the fragment and is passed to each ApiService created
 * here; later-page insert notifications are posted through it with postWhenResumed.
 */
package com.dortazo.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.adapters.SentRequestAdapter;
import com.dortazo.app.adapters.SentRequestAdapter.RequestActionListener;
import com.dortazo.app.callbacks.EndlessRecyclerScrollListener;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.AuthHelper;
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
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SentRequestsFragment extends Fragment implements RequestActionListener {

    private RecyclerView requestsList;
    private TextView statusText;
    private AVLoadingIndicatorView progressView;
    private Toolbar toolbar;

    private SentRequestAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Set from the first page's response, then changed in place by later pages and by
     * cancellations. Indexes into it are used directly as adapter positions, and adapter positions
     * are used directly as indexes into it.
     */
    private List<FriendRequest> requests;
    private ViewGroup sentRequestsLayout, statusLayout;

    private PausableHandler handler;

    public static Fragment newInstance() {
        return new SentRequestsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Created on the activity's main looper, then passed to each ApiService built here and
        // used to post list updates.
        handler = new PausableHandler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_sent_requests, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        initViews();

        // Page 1 is the load that builds the list and adapter; later pages only come from the
        // scroll listener.
        loadRequests(1);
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
    public void onPrepareOptionsMenu(Menu menu) {

        // Clearing the menu removes any items the activity or other fragments contributed, so this
        // screen shows none of them.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // The soft keyboard is hidden before leaving so it does not stay open over the
            // previous screen.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            getFragmentManager().popBackStack();

            return true;
        }

        return false;
    }

    private void initViews() {

        sentRequestsLayout = (ViewGroup) getView().findViewById(R.id.layoutSentRequests);
        requestsList = (RecyclerView) getView().findViewById(R.id.lvRequests);
        statusLayout = (ViewGroup) getView().findViewById(R.id.layoutStatus);
        statusText = (TextView) getView().findViewById(R.id.txtStatus);
        progressView = (AVLoadingIndicatorView) getView().findViewById(R.id.progress);
        // The spinner starts visible so the first page load shows progress; the response and
        // failure callbacks hide it.
        progressView.setIndicator(new LoadingIndicatorStyle());
        progressView.show();

        toolbar = (Toolbar) getView().findViewById(R.id.sent_requests_toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitle("");
    }

    private void loadRequests(final int page) {

        String authToken = AuthHelper.getAuthToken(getActivity());

        // Any earlier status message is hidden and the status area shown while the request is in
        // flight, for every page, not only the first.
        statusText.setVisibility(View.GONE);

        statusLayout.setVisibility(View.VISIBLE);

        ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, authToken, handler);

        Call<ApiResponse<RequestsResponse>> call = apiService.getRequests(1, page);

        call.enqueue(new Callback<ApiResponse<RequestsResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<RequestsResponse>> call, Response<ApiResponse<RequestsResponse>> response) {

                // The reply can arrive after the fragment is detached, when getString would throw
                // and the views no longer belong to a live screen, so it returns early.
                if (!isAdded() || getActivity() == null)
                    return;

                statusLayout.setVisibility(View.VISIBLE);

                progressView.hide();

                if (response != null && response.isSuccessful()) {

                    if (response.body() != null && response.body().Data != null) {

                        RequestsResponse responseData = response.body().Data;

                        // Page 1 replaces the whole list, so a fresh first-page load discards rows
                        // from an earlier one; every other page appends.
                        if (page == 1) {

                            requests = responseData.requests;

                            showRequests(requests);

                        } else {

                            // Worked example: with 20 rows already shown and 10 arriving,
                            // sizeBefore is 20 and the adapter is told of 10 rows inserted at
                            // position 20. If the page carries no list, the count is 0.
                            final int sizeBefore = requests.size();

                            if (responseData.requests != null)
                                requests.addAll(responseData.requests);

                            // The list grows immediately, while the matching insert notification
                            // is handed to the handler with postWhenResumed.
                            handler.postWhenResumed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyItemRangeInserted(
                                            sizeBefore, requests.size() - sizeBefore);
                                }
                            });
                        }

                    } else {
                        // A successful HTTP reply without a body or Data is reported as a load
                        // error, distinct from the non-successful status handled below.
                        statusText.setText(getString(R.string.errorLoadingRequests));
                        statusText.setVisibility(View.VISIBLE);
                    }

                } else {
                    statusText.setText(getString(R.string.errorConnectingToServer));
                    statusText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<RequestsResponse>> call, Throwable error) {
                if (!isAdded() || getActivity() == null)
                    return;

                statusLayout.setVisibility(View.VISIBLE);

                progressView.hide();

                // Timeouts, connection errors and server errors each show their own message in the
                // status area. A ParseException shows no message and relaunches the app instead.
                if (error instanceof SocketTimeoutException) {
                    statusText.setText(getString(R.string.requestTimedOut));
                    statusText.setVisibility(View.VISIBLE);
                } else if (error instanceof ConnectTimeoutException) {
                    statusText.setText(getString(R.string.errorConnectingToServer));
                    statusText.setVisibility(View.VISIBLE);
                } else if (error instanceof ServerException) {
                    statusText.setText(getString(R.string.errorVerifyingAccount));
                    statusText.setVisibility(View.VISIBLE);
                } else if (error instanceof ParseException) {
                    // The app's own launch intent with FLAG_ACTIVITY_CLEAR_TOP brings the launcher
                    // activity to the top of the task, closing any activities above it.
                    Intent restartIntent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(restartIntent);
                } else {
                    statusText.setText(getString(R.string.errorConnectingToServer));
                    statusText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Disables the tapped control and shows its progress bar for the duration of the delete call.
     * Both callbacks restore them before checking anything else.
     */
    private void cancelRequest(final long requestId, final View view, final ProgressBar progressView) {

        String authToken = AuthHelper.getAuthToken(getActivity());

        ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, authToken, handler);

        // With the button disabled, a second tap cannot send another delete for the same row while
        // this one is pending.
        view.setEnabled(false);

        progressView.setVisibility(View.VISIBLE);

        Call<ApiResponse<BaseResponse>> call = apiService.deleteRequest(requestId);

        call.enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {

                view.setEnabled(true);

                progressView.setVisibility(View.GONE);

                // Only a successful reply whose Data carries STATUS_CODE_OK removes the row. Any
                // other reply just restores the button and shows no message.
                if (response != null && response.isSuccessful() && response.body() != null) {

                    BaseResponse baseResponse = response.body().Data;

                    if (baseResponse != null && baseResponse.statusCode == BaseResponse.STATUS_CODE_OK) {

                        // The row is found by its id now, because rows may have been removed since
                        // the dialog opened. The list change comes before the adapter is notified.
                        for (int position = 0; position < requests.size(); position++) {
                            // Example: if the row at 3 was removed while this call ran, the
                            // request that was at 5 is now found at 4, and 4 is the index removed
                            // and notified.
                            if (requests.get(position).id == requestId) {
                                requests.remove(position);
                                adapter.notifyItemRemoved(position);
                                break;
                            }
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable error) {
                view.setEnabled(true);

                progressView.setVisibility(View.GONE);

                // The button and progress bar are reset before this check so they are restored
                // even when the fragment is detached; only the Snackbar needs an attached fragment
                // and its view.
                if (!isAdded() || getActivity() == null)
                    return;

                // Both timeout types share the connection message. A ParseException here only
                // shows a restart message and does not relaunch the app as the load path does.
                if (error instanceof SocketTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                } else if (error instanceof ConnectTimeoutException) {
                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                } else if (error instanceof ServerException) {
                    Snackbar.make(getView(), getString(R.string.errorVerifyingAccount), Snackbar.LENGTH_SHORT).show();
                } else if (error instanceof ParseException) {
                    Snackbar.make(getView(), getString(R.string.errorAuthRestartApp), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(getView(), getString(R.string.errorWhileSendingRequest), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The parameter shadows the requests field and is that same list when called from
     * loadRequests. A non-empty list gets a new adapter, layout manager and endless scroll
     * listener. An empty or null list shows the no-requests message and detaches any adapter.
     */
    private void showRequests(List<FriendRequest> requests) {

        if (requests != null && requests.size() > 0) {

            sentRequestsLayout.setVisibility(View.VISIBLE);
            statusLayout.setVisibility(View.GONE);

            adapter = new SentRequestAdapter(getActivity(), requests, this);

            layoutManager = new LinearLayoutManager(getActivity());

            requestsList.setLayoutManager(layoutManager);
            requestsList.setAdapter(adapter);

            // Every page after the first comes from this listener, which is attached when page 1
            // arrives with rows.
            requestsList.addOnScrollListener(new EndlessRecyclerScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    loadRequests(page);
                }
            });

        } else {

            sentRequestsLayout.setVisibility(View.GONE);

            statusLayout.setVisibility(View.VISIBLE);

            progressView.hide();

            statusText.setText(getString(R.string.noRequestsAtTheMoment));
            statusText.setVisibility(View.VISIBLE);

            // Detaching the adapter clears any rows from an earlier load off the screen.
            requestsList.setAdapter(null);
        }
    }

    @Override
    public void onDeleteRequested(View v) {

        // The request is read before the dialog is shown, and the confirm action deletes that
        // request. The reply finds its row again by id.
        final int adapterPosition = requestsList.getChildAdapterPosition(v);

        final FriendRequest request = requests.get(adapterPosition);

        // The delete button and its progress bar are looked up inside the tapped row, so
        // cancelRequest toggles that row's controls only.
        final ImageButton deleteButton = (ImageButton) v.findViewById(R.id.btnDelete);

        final ProgressBar deleteProgress = (ProgressBar) v.findViewById(R.id.btnDeleteProgress);

        DialogUtils.showDialog(getActivity(), getString(R.string.cancelRequest), getString(R.string.cancelRequestConfirm), getString(R.string.yes),
                getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        cancelRequest(request.id, deleteButton, deleteProgress);
                    }
                }, new DialogInterface.OnClickListener() {
                    // The negative button only dismisses the dialog; no request is sent.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public boolean onRequestClicked(View v) {

        // The row's adapter position indexes straight into requests, which works because the list
        // and adapter are changed together.
        int position = requestsList.getChildAdapterPosition(v);

        FriendRequest request = requests.get(position);

        if (request != null) {

            // Only a positive user id opens a profile; otherwise the method returns false.
            if (request.userId > 0) {

                Fragment fragment = ProfileFragment.newInstance(request.userId);

                // The profile replaces whatever is in mainContent, and the Profile back stack
                // entry lets a back press return here. Because this fragment is replaced,
                // returning recreates its view, and onViewCreated reloads from page 1.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainContent, fragment)
                        .addToBackStack("Profile")
                        .commit();

                return true;
            }
        }

        return false;
    }
}
