/*
 * Shows a confirm and cancel screen for deleting the signed-in account. Cancel pops the back
 * stack. Confirm sends a delete request with the stored auth token, through a service tied to a
 * PausableHandler that follows onPause and onResume. On a status of OK the local user data is
 * cleared and MainActivity is reinitialized; a failure shows a message and lets the user try
 * again.
 */
package com.dortazo.app.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeactivateAccountFragment extends Fragment {

    /**
     * Paused in onPause and resumed in onResume. It is passed to RetrofitClient.createService
     * along with the token.
     */
    private PausableHandler lifecycleHelper;
    private Button cancelButton;
    private Button confirmButton;
    private ProgressDialog progressDialog;

    public static Fragment newInstance() {
        return new DeactivateAccountFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleHelper = new PausableHandler(Looper.myLooper());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(
                R.layout.fragment_deactivation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHelper.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHelper.resume();
    }

    private void bindViews()
    {
        cancelButton = (Button) getView().findViewById(R.id.deactivation_cancel);
        confirmButton = (Button) getView().findViewById(R.id.deactivation_ok);

        cancelButton.setOnClickListener(cancelClickListener);
        confirmButton.setOnClickListener(deactivateClickListener);
    }

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // Cancel pops only when the back stack has an entry; with none, the tap does nothing.
            if (fragmentManager.getBackStackEntryCount() > 0)
                fragmentManager.popBackStack();
        }
    };

    View.OnClickListener deactivateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabled until the request finishes so repeated taps do not send the delete twice.
            // Both callbacks enable it again.
            confirmButton.setEnabled(false);

            // Indeterminate dialog, kept in the field so both callbacks can close it.
            progressDialog = ProgressDialog.show(getActivity(), "Deactivate Account", "Deactivating....", true);
            String authToken = AuthHelper.getAuthToken(getActivity());
            ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, authToken, lifecycleHelper);
            Call call = apiService.deleteUser();
            call.enqueue(new Callback<ApiResponse<BaseResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                    progressDialog.dismiss();
                    confirmButton.setEnabled(true);

                    // An unsuccessful or missing response shows a connection error and leaves the
                    // account as it is. The user can tap confirm again.
                    if (response == null || !response.isSuccessful()) {
                        //Show that failed to communicate
                        confirmButton.setOnClickListener(deactivateClickListener);
                        Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    // Clearing happens before initialize, so initialize sees the cleared data. Any
                    // other status only closes the dialog and re-enables the button, with no
                    // message.
                    if (response.body().Data.statusCode == BaseResponse.STATUS_CODE_OK) {
                        //Clear all content from local database and shared preference
                        ContactUtils.clearUserData(getActivity());

                        //Re initialize app
                        MainActivity.instance.initialize();

                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                    // A network or parsing failure shows a generic failure message instead of the
                    // connection error used above.
                    progressDialog.dismiss();
                    confirmButton.setEnabled(true);
                    Snackbar.make(getView(), getString(R.string.failed), Snackbar.LENGTH_SHORT).show();

                }
            });


        }
    };

}
