/*
 * Shows one phone number, given as a dial code plus a number, with actions to go back, block or
 * unblock it, and switch a server-side search notification for it on or off. onViewCreated reads
 * the arguments from newInstance and checks them against the locally stored block list. It then
 * fills the number text, the block button label and the let-me-know icon. Each server call uses an
 * ApiService built from the auth token and the fragment's PausableHandler, and every callback
 * stops early once the fragment is detached. Blocking needs the CALL_PHONE permission first, and a
 * grant arriving in onRequestPermissionsResult retries the block.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.BlockUserResponse;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.UserProfile;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoResultsFragment extends BaseFragment {

    /**
     * Request code that links the CALL_PHONE request made in checkCallPermission to its answer in
     * onRequestPermissionsResult.
     */
    private static final int CALL_PERMISSION = 110;

    TextView numberText;
    Button tryAgainButton;
    Button blockButton;
    Button letMeKnowButton;
    Toolbar toolbar;
    /**
     * Created in onCreate, paused in onPause and resumed in onResume, and passed to every
     * RetrofitClient.createService call here, so each request's handling is tied to the fragment's
     * lifecycle.
     */
    PausableHandler handler;

    /**
     * dialCode and number come only from the arguments; isBlocked is recomputed by
     * updateBlockButton; searchNotification starts from the arguments, is overridden by saved
     * state and flips only after a server OK.
     */
    private int dialCode;
    private long number;
    private boolean isBlocked;
    private boolean searchNotification;

    /**
     * The try-again button just pops this screen off the back stack, the same as the toolbar's up
     * arrow.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStack();
        }
    };

    /**
     * Users who aren't pro are sent to BuyProFragment, which replaces mainContent under the
     * back-stack name "BuyPro". For pro users the tap toggles the notification: if it is on, it is
     * removed, otherwise it is added. The button stays disabled while a request is pending, so a
     * second tap can't send an opposite request before the first one returns.
     */
    View.OnClickListener letMeKnowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UserProfile userProfile = AuthHelper.getCurrentUser(getActivity());
            if (userProfile == null)
                return;
            if (!userProfile.isPro) {
                Fragment fragment = BuyProFragment.newInstance();
                getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("BuyPro").commit();
            } else {
                final String session = AuthHelper.getAuthToken(getActivity());
                final ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, session, handler);

                if (searchNotification) {
                    letMeKnowButton.setEnabled(false);
                    apiService.removeSearchNotification(dialCode, number).enqueue(new Callback<ApiResponse<BaseResponse>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                            // Re-enabled first, in every outcome, so a later tap can retry even
                            // after an error.
                            letMeKnowButton.setEnabled(true);
                            if (!isAdded() || getActivity() == null)
                                return;
                            // Besides the HTTP status, the body must carry a Data whose statusCode
                            // is STATUS_CODE_OK before the flag changes; anything else shows the
                            // connection error and leaves the icon as it was.
                            if (response != null && response.isSuccessful() && response.body() != null) {
                                BaseResponse baseResponse = response.body().Data;
                                if (baseResponse != null && baseResponse.statusCode == BaseResponse.STATUS_CODE_OK) {
                                    searchNotification = false;
                                    updateLetMeKnowIcon();
                                } else
                                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                            } else
                                Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                            letMeKnowButton.setEnabled(true);
                            if (!isAdded() || getActivity() == null)
                                return;
                            Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    letMeKnowButton.setEnabled(false);
                    apiService.addSearchNotification(dialCode, number).enqueue(new Callback<ApiResponse<BaseResponse>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                            letMeKnowButton.setEnabled(true);
                            if (!isAdded() || getActivity() == null)
                                return;
                            // Retrofit's body() is null for a non-2xx response, so this null check
                            // also turns HTTP error codes into the error snackbar.
                            if (response.body() != null) {
                                BaseResponse baseResponse = response.body().Data;
                                if (baseResponse != null && baseResponse.statusCode == BaseResponse.STATUS_CODE_OK) {
                                    searchNotification = true;
                                    updateLetMeKnowIcon();
                                } else
                                    Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                            } else
                                Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                            letMeKnowButton.setEnabled(true);
                            if (!isAdded() || getActivity() == null)
                                return;
                            Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    };

    /**
     * isBlocked reflects the stored block list as of the last updateBlockButton call, so the same
     * button both blocks and unblocks.
     */
    View.OnClickListener blockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isBlocked)
                unblockContact();
            else
                blockContact();
        }
    };

    /**
     * The bundle keys must match those read in readArguments; a key that is absent reads back as 0
     * or false there.
     */
    public static Fragment newInstance(int dialCode, long number, boolean searchNotification) {
        Fragment fragment = new NoResultsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("dialCode", dialCode);
        bundle.putLong("number", number);
        bundle.putBoolean("searchNotification", searchNotification);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Lifecycle callbacks run on the main thread, so this handler is bound to the main looper.
        handler = new PausableHandler(Looper.myLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_noresults, container, false);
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow that bindViews enables on the toolbar; any other item
        // returns false so other handlers can take it.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews needs getView(), which is set once onViewCreated runs, and the update calls
        // below need the fields from readArguments. The saved flag is read after the arguments so
        // it overrides them.
        bindViews();
        readArguments();
        // After a re-creation the saved flag, not the argument, tells whether the number is watched.
        if (savedInstanceState != null)
            searchNotification = savedInstanceState.getBoolean("searchNotification");
        updateBlockButton();
        updateNumberText();
        updateLetMeKnowIcon();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The arguments keep the value the screen opened with, so without this a toggle made here
        // would be lost when the fragment is re-created.
        outState.putBoolean("searchNotification", searchNotification);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only CALL_PHONE is requested, so only the first result is checked. On denial nothing
        // happens, and a later tap on block asks again.
        if (requestCode == CALL_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            blockContact();
        }
    }

    /**
     * Called from onViewCreated, while getView() is non-null. It also casts the host activity to
     * AppCompatActivity to install the toolbar as the action bar, which requires an activity of
     * that type.
     */
    private void bindViews() {
        toolbar = (Toolbar) getView().findViewById(R.id.no_result_toolbar);
        numberText = ((TextView) getView().findViewById(R.id.txtNumber));
        tryAgainButton = ((Button) getView().findViewById(R.id.btnTryAgain));
        blockButton = ((Button) getView().findViewById(R.id.btnBlock));
        letMeKnowButton = ((Button) getView().findViewById(R.id.btnLetMeKnow));

        tryAgainButton.setOnClickListener(backClickListener);
        blockButton.setOnClickListener(blockClickListener);
        letMeKnowButton.setOnClickListener(letMeKnowClickListener);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void readArguments() {
        // Requires the bundle set by newInstance.
        Bundle bundle = getArguments();
        dialCode = bundle.getInt("dialCode");
        number = bundle.getLong("number");
        searchNotification = bundle.getBoolean("searchNotification");
    }

    /**
     * Resets isBlocked and does a linear scan of the stored list for an entry matching both the
     * dial code and the number. A null or empty list leaves the number unblocked. Runs on view
     * creation and after every successful block or unblock.
     */
    private void updateBlockButton() {
        isBlocked = false;
        AppPreferences preferences = new AppPreferences(getActivity());
        BlockedUser[] blockedUsers = preferences.getBlockList();

        if (blockedUsers != null && blockedUsers.length > 0) {
            for (BlockedUser b : blockedUsers) {
                if (b.dialCode == dialCode && b.number == number) {
                    isBlocked = true;
                    break;
                }
            }
        }

        if (isBlocked)
            blockButton.setText(getString(R.string.unblockNumber));
        else
            blockButton.setText(getString(R.string.blockNumber));
    }

    private void updateLetMeKnowIcon() {
        if (searchNotification) {
            // Relative compound drawables exist from API 17. The check goes on the start side,
            // which is the right in a right-to-left layout; older versions always put it on the
            // left. Passing all nulls in the other branch clears the icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                letMeKnowButton
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_white_24dp), null, null, null);
            } else {
                letMeKnowButton
                        .setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_check_white_24dp), null, null, null);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                letMeKnowButton
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            } else {
                letMeKnowButton
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    private void updateNumberText() {
        // The two values are joined with no separator: dialCode 1 and number 5551234 show as
        // "+15551234". Because number is a long, a leading zero can't be shown.
        numberText.setText("+" + String.valueOf(dialCode) + String.valueOf(number));
    }

    private void unblockContact() {
        final String session = AuthHelper.getAuthToken(getActivity());
        final ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, session, handler);

        // The dialog is dismissed at the top of both callbacks, before the isAdded check, so it
        // can't stay on screen after the request ends.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.unblock), getString(R.string.unblockingContact));

        apiService.unblockUser(0L, dialCode, number).enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                progressDialog.dismiss();
                if (!isAdded() || getActivity() == null)
                    return;
                // HTTP failures are checked first; a successful HTTP response can still report
                // failure through Data.statusCode, checked next.
                if (response == null || !response.isSuccessful()) {
                    Snackbar.make(getView(), R.string.unblockError, Snackbar.LENGTH_SHORT).show();
                    return;
                }

                ApiResponse<BaseResponse> blockResponse = response.body();
                if (blockResponse == null || blockResponse.Data == null || blockResponse.Data.statusCode != BaseResponse.STATUS_CODE_OK) {
                    Snackbar.make(getView(), R.string.unblockError, Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // The local list changes only after the server confirms. Only the first entry
                // matching both fields is removed. If none matches, the stored list stays as it
                // is, and the button still says unblock after the refresh.
                AppPreferences preferences = new AppPreferences(getActivity());
                BlockedUser[] blockedUsers = preferences.getBlockList();
                if (blockedUsers != null) {
                    for (int i = 0; i < blockedUsers.length; i++) {
                        if (blockedUsers[i].dialCode == dialCode && blockedUsers[i].number == number) {
                            // Arrays.asList returns a fixed-size list whose remove throws
                            // UnsupportedOperationException, so the entries are copied into a
                            // LinkedList first.
                            List<BlockedUser> blockedUserList = new LinkedList<>(Arrays.asList(blockedUsers));
                            // i is an int, so this calls remove(int) and removes by index, not by
                            // object.
                            blockedUserList.remove(i);
                            preferences.setBlockList(blockedUserList.toArray(new BlockedUser[0]));
                            break;
                        }
                    }
                }
                // The label is recomputed from storage, not set directly, so it always shows what
                // the stored list says.
                updateBlockButton();
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                progressDialog.dismiss();
                if (!isAdded() || getActivity() == null)
                    return;
                Snackbar.make(getView(), R.string.unblockError, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void blockContact() {
        // If the permission isn't granted yet, a request starts and this call stops; the block
        // runs again from onRequestPermissionsResult once the user grants it.
        if (!checkCallPermission())
            return;

        final String session = AuthHelper.getAuthToken(getActivity());
        final ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, session, handler);
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.blockContact), getString(R.string.blockingContact));

        apiService.blockUser(0L, dialCode, number).enqueue(new Callback<ApiResponse<BlockUserResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BlockUserResponse>> call, Response<ApiResponse<BlockUserResponse>> response) {
                progressDialog.dismiss();
                if (!isAdded() || getActivity() == null)
                    return;

                if (response == null || !response.isSuccessful()) {
                    Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                ApiResponse<BlockUserResponse> blockResponse = response.body();
                if (blockResponse == null || blockResponse.Data == null || blockResponse.Data.statusCode != BaseResponse.STATUS_CODE_OK) {
                    Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                AppPreferences preferences = new AppPreferences(getActivity());
                // The stored entry is the BlockedUser returned by the server. If that is null,
                // nothing is stored even with an OK status, and the button keeps its block label.
                // The entry is appended without checking for an earlier entry for the same number.
                if (blockResponse.Data.blockedUser != null) {
                    BlockedUser[] blockedUsers = preferences.getBlockList();
                    // A null stored list means nothing has been blocked yet, so a new empty list
                    // is used.
                    List<BlockedUser> blockedUserList = blockedUsers != null
                            ? new LinkedList<>(Arrays.asList(blockedUsers))
                            : new LinkedList<BlockedUser>();
                    blockedUserList.add(blockResponse.Data.blockedUser);

                    preferences.setBlockList(blockedUserList.toArray(new BlockedUser[0]));
                }
                updateBlockButton();
            }

            @Override
            public void onFailure(Call<ApiResponse<BlockUserResponse>> call, Throwable t) {
                progressDialog.dismiss();
                if (!isAdded() || getActivity() == null)
                    return;
                Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when CALL_PHONE is already granted. Otherwise it starts a request, first
     * showing an explanation dialog whose OK button makes the request when the system says a
     * rationale should be shown, and returns false. The fragment's own requestPermissions is used
     * so that the answer reaches this fragment's onRequestPermissionsResult.
     */
    private boolean checkCallPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE)) {
                DialogUtils.showMessageWithOk(getActivity(), null, getString(R.string.accessCallPhonePermissionExplaination), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                CALL_PERMISSION);
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                        CALL_PERMISSION);
            }

            // The request is asynchronous, so false here only means the caller must stop for now;
            // the answer comes later through onRequestPermissionsResult.
            return false;
        }

        return true;
    }

}
