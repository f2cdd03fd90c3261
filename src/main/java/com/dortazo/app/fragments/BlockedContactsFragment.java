/*
 * Shows the signed-in user's block list from the server and lets them add a block by picking a
 * contact or typing a number, remove a block, or open a blocked user's profile from a row. Loading
 * starts in onViewCreated once the views are bound. The server list becomes blockedContacts, is
 * matched against device contacts for names, and is shown through an AdInterleaveAdapter wrapping
 * a BlockedContactsAdapter. Adding first needs CALL_PHONE permission, then both add paths end in
 * blockNumber, which updates the server, the block list cached in AppPreferences and the on-screen
 * list; unblocking does the reverse. Every network call uses a service built with one shared
 * PausableHandler that follows the fragment's pause and resume.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.R;
import com.dortazo.app.adapters.AdInterleaveAdapter;
import com.dortazo.app.adapters.BlockedContactsAdapter;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactQueries;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.exceptions.ParseException;
import com.dortazo.app.http.exceptions.ServerException;
import com.dortazo.app.http.models.response.BlockUserResponse;
import com.dortazo.app.http.models.response.BlockedUsersResponse;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.PhoneContact;
import com.dortazo.app.views.AVLoadingIndicatorView;
import com.dortazo.app.views.LoadingIndicatorStyle;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own listener for four sources: the add-choice dialog, the add button, row
 * callbacks from BlockedContactsAdapter, and numbers typed into EnterNumberDialog.
 */
public class BlockedContactsFragment extends BaseFragment implements DialogInterface.OnClickListener, View.OnClickListener, BlockedContactsAdapter.BlockedContactListener, EnterNumberDialog.NumberListener {

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult recognise their own
     * results and ignore any others.
     */
    final private int pickContactRequestCode = 201;
    final private int callPermissionRequestCode = 110;

    private Toolbar toolbar;
    private RecyclerView contactsList;
    private FloatingActionButton addButton;
    private AVLoadingIndicatorView progressIndicator;
    private TextView statusText;
    private ViewGroup listContainer;

    /**
     * The list behind BlockedContactsAdapter. Rows are added and removed directly on this list and
     * the adapter is then notified, so list and adapter must change together.
     */
    private List<BlockedUser> blockedContacts;
    /**
     * Stays null until a non-empty list is first shown. blockNumber checks for null to choose
     * between notifying this adapter and building it through showBlockedContacts.
     */
    private AdInterleaveAdapter adapter;
    /**
     * Created in onCreate and passed to every ApiService built here. onPause and onResume pause
     * and resume it.
     */
    private PausableHandler requestHandler;

    public BlockedContactsFragment(){}

    /**
     * Takes no arguments; all state is loaded after the view is created.
     */
    public static Fragment newInstance() {
        return new BlockedContactsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the toolbar's up button.
        setHasOptionsMenu(true);
        // onCreate runs on the main thread, so the handler is bound to the main looper.
        requestHandler = new PausableHandler(Looper.myLooper());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears every item the host activity contributed, so only the up arrow set in initViews
        // remains.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_blocked_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before loading, because the load callbacks write to statusText,
        // progressIndicator and the list.
        initViews();
        loadBlockedContacts();
    }

    @Override
    public void onPause() {
        super.onPause();
        requestHandler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestHandler.resume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow pops this fragment off the back stack instead of finishing the activity.
        if (id == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick fails the RESULT_OK check and is ignored.
        if(requestCode == pickContactRequestCode && resultCode == Activity.RESULT_OK){
            Uri uri = data.getData();
            PhoneContact contact = ContactQueries.getContactByUri(getContext(), uri);
            // Only the contact's first number is used. A contact with no numbers, or a number that
            // parseNumberWithDialCode cannot turn into a PhoneNumber, is dropped without any
            // message.
            if(contact != null && contact.numbers != null && contact.numbers.size() > 0){
                String number = contact.numbers.get(0).number;
                Phonenumber.PhoneNumber phoneNumber = ContactUtils.parseNumberWithDialCode(getActivity(), number);
                if(phoneNumber != null){
                    blockNumber(phoneNumber);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the permission is granted, the add button's click is run again, so the user
        // reaches the add-choice dialog without tapping a second time.
        if(requestCode == callPermissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            onClick(addButton);
        }
    }

    /**
     * Binds the views, starts the progress indicator that stays up until loading finishes, and
     * installs the toolbar as the activity's action bar with an up arrow.
     */
    private void initViews(){
        toolbar = (Toolbar) getView().findViewById(R.id.blocked_toolbar);
        listContainer = (ViewGroup)getView().findViewById(R.id.layoutBlocks);
        contactsList = (RecyclerView)getView().findViewById(R.id.lvBlockedContacts);
        addButton = (FloatingActionButton)getView().findViewById(R.id.btnBlock);
        progressIndicator = (AVLoadingIndicatorView)getView().findViewById(R.id.progress);
        progressIndicator.setIndicator(new LoadingIndicatorStyle());
        progressIndicator.show();
        statusText = (TextView)getView().findViewById(R.id.txtStatus);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Clears the toolbar's title so that no title text appears on it.
        toolbar.setTitle("");
        addButton.setOnClickListener(this);
        // The post runs after the views already queued on the main thread, so this second layout
        // request happens after the button is attached.
        addButton.post(new Runnable() {
            @Override
            public void run() {
                addButton.requestLayout();
            }
        });
    }

    /**
     * Looks up a device contact for each blocked user by the number field alone. A null result
     * leaves the row without a contact.
     */
    private void loadContactNames(){
        if(blockedContacts != null){
            for(BlockedUser blockedUser: blockedContacts){
                blockedUser.contact = ContactQueries.findContactByNumber(getActivity(), String.valueOf(blockedUser.number));
            }
        }
    }

    /**
     * A user counts as already blocked when an entry has the same dialCode and number;
     * blockedUserId is not compared. Null input or an unloaded list returns false.
     */
    private boolean isAlreadyBlocked(BlockedUser user){
        if(blockedContacts != null && user != null){
            for(BlockedUser blockedUser: blockedContacts){
                if(blockedUser.dialCode == user.dialCode && blockedUser.number == user.number){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without an auth token no request is made, and the progress indicator shown by initViews
     * keeps spinning.
     */
    private void loadBlockedContacts(){
        String token = AuthHelper.getAuthToken(getActivity());
        if(token != null){
            statusText.setVisibility(View.GONE);
            ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token,requestHandler);
            service.getBlockedUsers().enqueue(new Callback<ApiResponse<BlockedUsersResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<BlockedUsersResponse>> call, Response<ApiResponse<BlockedUsersResponse>> response) {
                    // The indicator is hidden and the status text shown first. showBlockedContacts
                    // then hides the status again when there are rows to show.
                    progressIndicator.hide();
                    statusText.setVisibility(View.VISIBLE);
                    if(response != null && response.isSuccessful()){
                        if(response.body() != null && response.body().Data != null){
                            // A body whose Data is present but whose blockList is null still goes
                            // to showBlockedContacts, which shows the no-blocked-contacts text.
                            blockedContacts = response.body().Data.blockList;
                            loadContactNames();
                            showBlockedContacts();
                        }else{
                            statusText.setText(getString(R.string.errorLoadingBlockedContacts));
                        }
                    }else{
                        statusText.setText(getString(R.string.errorLoadingBlockedContacts));
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<BlockedUsersResponse>> call, Throwable t) {
                    progressIndicator.hide();
                    statusText.setVisibility(View.VISIBLE);
                    // Timeouts while reading show "request timed out". Connect timeouts and
                    // unrecognised errors both show the connection error. ServerException shows
                    // the account verification error.
                    if(t instanceof SocketTimeoutException){
                        statusText.setText(getString(R.string.requestTimedOut));
                    }else if(t instanceof ConnectTimeoutException) {
                        statusText.setText(getString(R.string.errorConnectingToServer));
                    }else if(t instanceof ServerException){
                        statusText.setText(getString(R.string.errorVerifyingAccount));
                    }else if(t instanceof ParseException){
                        // A ParseException relaunches the app from its launch intent with
                        // CLEAR_TOP instead of showing a message.
                        Intent i = getActivity().getPackageManager().getLaunchIntentForPackage( getActivity().getPackageName() );
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }else{
                        statusText.setText(getString(R.string.errorConnectingToServer));
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the adapter and layout manager on every call, so any earlier adapter is replaced
     * and not updated.
     */
    private void showBlockedContacts(){
        if(blockedContacts != null && blockedContacts.size() > 0){
            progressIndicator.hide();
            statusText.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            // The ad adapter interleaves extra rows, so indexes into blockedContacts and adapter
            // positions differ. Use toAdjustedPosition to convert between them.
            adapter = new AdInterleaveAdapter(getContext(), new BlockedContactsAdapter(getActivity(), blockedContacts, this));
            contactsList.setLayoutManager(new LinearLayoutManager(getActivity()));
            contactsList.setAdapter(adapter);
        }else{
            progressIndicator.hide();
            listContainer.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.noBlockedContacts));
        }
    }

    /**
     * Returns true only if CALL_PHONE is already granted. Otherwise it asks for the permission,
     * through an explanation dialog when the platform says a rationale is due, and returns false.
     * The answer arrives in onRequestPermissionsResult.
     */
    private boolean checkCallPermission(){
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
            if (this.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                DialogUtils.showMessageWithOk(getActivity(), null, getString(R.string.accessCallPhonePermissionExplaination), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, callPermissionRequestCode);
            }
            return false;
        }
        return true;
    }

    /**
     * Sends the country code and national number separately. For +44 7700900123 the request
     * carries 44 and 7700900123.
     */
    private void blockNumber(Phonenumber.PhoneNumber phoneNumber){
        String token = AuthHelper.getAuthToken(getActivity());
        ApiService service = RetrofitClient.createService(getContext(), ApiService.class, token,requestHandler);
        // The modal ProgressDialog blocks input until the callback dismisses it on either path.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.blockContact), getString(R.string.blockingContact));
        // The id argument is 0; the unblock matching in unblockContact treats an id as present
        // only when it is greater than 0.
        service.blockUserByNumber(0L, phoneNumber.getCountryCode(), phoneNumber.getNationalNumber()).enqueue(new Callback<ApiResponse<BlockUserResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BlockUserResponse>> call, Response<ApiResponse<BlockUserResponse>> response) {
                dialog.dismiss();
                if(response != null && response.isSuccessful()){
                    ApiResponse<BlockUserResponse> res = response.body();
                    if(res != null && res.Data.statusCode == BaseResponse.STATUS_CODE_OK){
                        AppPreferences preferences = new AppPreferences(getActivity());
                        if(res.Data.blockedUser != null){
                            BlockedUser[] blockedUsers = preferences.getBlockList();
                            // Arrays.asList returns a fixed-size list, so it is copied into a
                            // LinkedList before add, which would otherwise throw
                            // UnsupportedOperationException.
                            List<BlockedUser> newBlockList = new LinkedList<>(Arrays.asList(blockedUsers));
                            newBlockList.add(res.Data.blockedUser);
                            // The cached preference list is appended to before the duplicate check
                            // below, so isAlreadyBlocked affects only the on-screen list.
                            preferences.setBlockList(newBlockList.toArray(new BlockedUser[]{}));

                            if(!isAlreadyBlocked(res.Data.blockedUser)) {
                                // The lookup key is the dial code followed by the number as text,
                                // so dial code 44 and number 7700900123 give "447700900123".
                                res.Data.blockedUser.contact = ContactQueries.findContactByNumber(getActivity(), String.valueOf(res.Data.blockedUser.dialCode) + String.valueOf(res.Data.blockedUser.number));
                                if(blockedContacts == null){
                                    blockedContacts = new ArrayList<>();
                                }
                                blockedContacts.add(res.Data.blockedUser);
                                if(adapter != null){
                                    // The position passed is the adapter's last position, which
                                    // includes any interleaved rows.
                                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                                }else{
                                    // With no adapter yet, the list was empty and showed the
                                    // no-blocked-contacts text. showBlockedContacts now builds the
                                    // adapter around the one new entry.
                                    showBlockedContacts();
                                }
                            }
                        }
                    }else{
                        Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                    }
                }else{
                    Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BlockUserResponse>> call, Throwable t) {
                dialog.dismiss();
                Snackbar.make(getView(), getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The position argument indexes blockedContacts, not the adapter. The row's button is disabled
     * and its spinner shown until the request finishes.
     */
    private void unblockContact(final long id, final int dialCode, final long number, final View view, final ProgressBar progressBar, final int position){
        String token = AuthHelper.getAuthToken(getActivity());
        if(token == null){
            return;
        }
        ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, token,requestHandler);
        // The user object is taken before the request so the callback can find it again by indexOf
        // after other rows have moved.
        final BlockedUser user = blockedContacts.get(position);
        view.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        apiService.unblockUser(id, dialCode, number).enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {
                // The callbacks do nothing once the fragment is detached, because getActivity,
                // getView and getString need an attached fragment.
                if(isAdded() && getActivity() != null){
                    view.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    if(response != null && response.isSuccessful()){
                        // A successful HTTP response whose status code is not OK only re-enables
                        // the button, and no message is shown.
                        if(response.body().Data.statusCode == BaseResponse.STATUS_CODE_OK){
                            AppPreferences preferences = new AppPreferences(getActivity());
                            BlockedUser[] blockList = preferences.getBlockList();
                            if(blockList != null){
                                for(int i = 0; i < blockList.length; i++){
                                    // An entry matches by blocked user id when it is positive, or
                                    // by dial code and number when both are positive. Only the
                                    // first match is removed.
                                    if((id > 0 && blockList[i].blockedUserId == id) ||
                                            (dialCode > 0 && number > 0 && blockList[i].dialCode == dialCode && blockList[i].number == number)){
                                        // The array is copied into a LinkedList because the
                                        // fixed-size list from Arrays.asList does not support
                                        // remove. remove(i) with an int argument removes by index.
                                        List<BlockedUser> newBlockList = new LinkedList<>(Arrays.asList(blockList));
                                        newBlockList.remove(i);
                                        preferences.setBlockList(newBlockList.toArray(new BlockedUser[]{}));
                                        break;
                                    }
                                }
                            }
                            // An unblock that answered first may have moved the entry, so its
                            // index in blockedContacts is looked up now. The adapter is notified
                            // at the converted position so the interleaved rows stay aligned.
                            int index = blockedContacts.indexOf(user);
                            blockedContacts.remove(index);
                            int adapterPosition = adapter.toAdjustedPosition(index);
                            adapter.notifyItemRemoved(adapterPosition);
                        }
                    }else{
                        Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                if(isAdded() && getActivity() != null){
                    view.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    // Both timeout types show the same connection error. A ParseException shows a
                    // restart-the-app message here, while loadBlockedContacts relaunches the app
                    // for it.
                    if(t instanceof SocketTimeoutException){
                        Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                    }else if (t instanceof ConnectTimeoutException) {
                        Snackbar.make(getView(), getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
                    }else if(t instanceof ServerException){
                        Snackbar.make(getView(), getString(R.string.errorVerifyingAccount), Snackbar.LENGTH_SHORT).show();
                    }else if(t instanceof ParseException){
                        Snackbar.make(getView(), getString(R.string.errorAuthRestartApp), Snackbar.LENGTH_SHORT).show();
                    }else{
                        Snackbar.make(getView(), getString(R.string.errorWhileSendingRequest), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onDeleteClicked(View v, int position) {
        // NO_POSITION means the row is being removed or has not yet been laid out, so the tap is
        // ignored.
        int itemPosition = contactsList.getChildAdapterPosition(v);
        if (itemPosition == RecyclerView.NO_POSITION) {
            return;
        }
        // The row's bound position goes stale once a row above it is removed, so the live adapter
        // position, less the ad rows before it, indexes blockedContacts.
        position = adapter.toWrappedPosition(itemPosition);
        BlockedUser user = blockedContacts.get(position);
        // The button and spinner are looked up inside the tapped row so that unblockContact can
        // toggle them while its request runs.
        ViewGroup deleteButton = (ViewGroup)v.findViewById(R.id.btnDelete);
        ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.btnDeleteProgress);
        unblockContact(user.userId, user.dialCode, user.number, deleteButton, progressBar, position);
    }

    @Override
    public boolean onItemClicked(View v, int position) {
        // As in onDeleteClicked, the live adapter position indexes blockedContacts.
        int itemPosition = contactsList.getChildAdapterPosition(v);
        if (itemPosition == RecyclerView.NO_POSITION) {
            return false;
        }
        BlockedUser blockedUser = blockedContacts.get(adapter.toWrappedPosition(itemPosition));
        // A positive blockedUserId opens the profile by id. Otherwise a positive number opens it
        // by dial code and number. With neither, nothing opens but the click still returns true.
        if(blockedUser != null){
            if(blockedUser.blockedUserId > 0) {
                Fragment profileFragment = ProfileFragment.newInstance(blockedUser.blockedUserId);
                // The profile is added on top of this fragment under the "Profile" back stack
                // entry, so pressing back returns to this list.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.mainContent, profileFragment).addToBackStack("Profile").commit();
            }else if(blockedUser.number > 0) {
                Fragment profileFragment = ProfileFragment.newInstance(blockedUser.blockedUserId, blockedUser.dialCode, blockedUser.number);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.mainContent, profileFragment).addToBackStack("Profile").commit();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnBlock:
                // The choice dialog opens only when CALL_PHONE is already granted. Otherwise the
                // permission result reruns this click.
                if(checkCallPermission()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.blockContact));
                    String[] options = {getString(R.string.chooseFromContacts), getString(R.string.enterPhoneNumber)};
                    // The index of each option in this array is the which value that
                    // onClick(DialogInterface, int) switches on.
                    builder.setItems(options, this);
                    builder.create().show();
                }
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
            case 0: {
                dialog.dismiss();
                // The type restricts the picker to phone entries. The chosen URI comes back to
                // onActivityResult under pickContactRequestCode.
                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, pickContactRequestCode);
            }
            break;
            case 1:
                DialogFragment numberDialog = EnterNumberDialog.newInstance();
                // Sets this fragment as the dialog's target; the fragment implements
                // NumberListener, whose onNumberEntered leads to blockNumber.
                numberDialog.setTargetFragment(this, 0);
                numberDialog.show(getFragmentManager(), "EnterNumber");
                break;
        }
    }

    @Override
    public void onNumberEntered(Phonenumber.PhoneNumber phoneNumber) {
        // A typed number takes the same path as a picked contact once it has been parsed into a
        // PhoneNumber.
        blockNumber(phoneNumber);
    }
}
