/*
 * Shows a bottom-anchored sheet with details for the first Match passed in the launching intent,
 * and lets the user call, text, copy, save, chat with, open the profile of, or block that number.
 * onCreate reads the "matches" list and parses the first number into countryCode and
 * nationalNumber. It then binds views, sets the block label, loads ads for non-pro users and fills
 * in the views, in that order, because the later steps write into views that bindViews looks up.
 * Click listeners held in fields send each action to CallSmsHelper, to a system intent, or to
 * MainActivity through a "forwardAction" extra, and several of them finish this activity
 * afterwards. Chat and block requests go out through Retrofit, and the block service is built with
 * the PausableHandler that onPause and onResume pause and resume.
 */
package com.dortazo.app;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.database.notifications.ChatMessage;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.CallSmsHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.BlockUserResponse;
import com.dortazo.app.http.models.response.SendChatMessageResponse;
import com.dortazo.app.models.BlockedUser;
import com.dortazo.app.models.Match;
import com.dortazo.app.models.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailsActivity extends AppCompatActivity {
    private TextView nameText;
    private TextView blockStatusText;
    private TextView secondaryNameText;
    private TextView operatorText;
    private TextView numberText;
    private TextView proBadge;
    private Button moreButton;
    private ImageView closeButton;
    private ImageView contactImage;
    private AdView adView;
    private LinearLayout adContainer;
    private LinearLayout coordinatorLayout;

    private ViewGroup mainLayout;
    private ViewGroup callLayout;
    private ViewGroup moreLayout;
    private ViewGroup smsLayout;
    private ViewGroup saveLayout;
    /**
     * chatLayout and quickReplyLayout come from the popup inflated in moreMenuListener, not from
     * the activity layout, so they stay null until the popup is first opened.
     */
    private ViewGroup chatLayout;
    private ViewGroup quickReplyLayout;
    private ViewGroup blockLayout;

    /**
     * Raw number string of the first match, used as is by callListener and smsListener; the
     * phone-actions dialog scans all matches with getFirstNumber instead.
     */
    private String number;
    private String contactName;
    private String imageUrl;

    private ProgressBar progressBar;
    private PopupWindow popupWindow;

    /**
     * Read from the intent in onCreate, where element 0 is taken at once, so the launching intent
     * must carry a non-empty "matches" list.
     */
    private ArrayList<Match> matches;
    /**
     * Zero means the match has no account; checks across the class use userId > 0 to decide
     * whether chat, quick reply and the more row are offered.
     */
    private long userId;
    /**
     * countryCode and nationalNumber come from parsing the first match's number, and feed
     * blocking, block-status checks, profile and contact forwarding, and the copied number.
     */
    private int countryCode;
    private long nationalNumber;

    private boolean isLoaded = false;
    private boolean isBlocked = false;

    private PausableHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);

        // Created on the main looper before any request is made, so it exists by the time
        // blockNumber passes it to RetrofitClient.
        handler = new PausableHandler(getMainLooper());

        // Full width, height wraps the content
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Set gravity to bottom
        getWindow().setGravity(Gravity.BOTTOM);

        final Intent intent = getIntent();

        matches = intent.getParcelableArrayListExtra("matches");
        boolean incomingCall = intent.getBooleanExtra("incomingCall", false);

        // The first entry supplies the identity used everywhere else; further entries are only
        // consulted by getFirstNumber and getFirstEmail.
        Match match = matches.get(0);
        // Negative ids collapse to 0, so later code only has to test userId > 0.
        userId = (match.userId > 0) ? match.userId : 0;
        // This fallback name is only used when storing chat messages; the name view itself is
        // hidden for an empty name in populateDetails.
        contactName = (match.name != null && match.name.length() > 0) ? match.name : getString(R.string.unkown);
        imageUrl = match.imageUrl;
        number = match.number;

        Phonenumber.PhoneNumber phoneNumber = ContactUtils.parseNumberWithDialCode(this, match.number);

        countryCode = phoneNumber.getCountryCode();
        nationalNumber = phoneNumber.getNationalNumber();

        // bindViews must run before updateBlockStatus and populateDetails, which set text and
        // visibility on the views it looks up.
        bindViews();
        updateBlockStatus();

        boolean isPro = UserProfile.isPro(DetailsActivity.this);

        // Pro users never reach initAds, so for them the ad view is never initialised or loaded.
        if (! isPro) {
            initAds();
        }

        populateDetails(incomingCall);
    }

    //Touch Listener for dismissing popup
    View.OnTouchListener dismissPopupListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch that closes the popup so it is not handled
            // further; with no popup showing, false lets the touch pass on.
            if (popupWindow != null && popupWindow.isShowing()) {

                popupWindow.dismiss();

                return true;
            }

            return false;
        }
    };

    View.OnClickListener openProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUserProfile(userId, countryCode, nationalNumber);
        }
    };

    View.OnClickListener phoneActionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The item order in this array must match the case indexes 0 to 3 in
            // phoneActionListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
            builder.setTitle(getString(R.string.takeAction));
            builder.setItems(new CharSequence[]{
                    getString(R.string.call),
                    getString(R.string.sendSMS),
                    getString(R.string.copyNumber),
                    getString(R.string.cancel),
            }, phoneActionListener);

            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    View.OnClickListener moreButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUserProfile(userId, countryCode, nationalNumber);
        }
    };

    /**
     * Scans matches in order and returns the first non-empty number, or null for a null or empty
     * list or when no match has one. For example, numbers "" then "+15550100" give "+15550100".
     */
    private String getFirstNumber(List<Match> matches) {
        String result = null;

        if (matches != null && matches.size() > 0) {

            for (Match match : matches) {
                if (match.number != null && match.number.length() > 0) {
                    result = match.number;
                    break;
                }
            }
        }

        return result;
    }

    DialogInterface.OnClickListener phoneActionListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // This local value comes from getFirstNumber and shadows the number field; the copy
            // case ignores it and rebuilds the number from the parsed parts.
            String number = getFirstNumber(matches);

            switch (which)
            {
                case 0:
                    dialog.dismiss();
                    CallSmsHelper.call(DetailsActivity.this, number);
                    break;
                case 1:
                    dialog.dismiss();
                    CallSmsHelper.sendSms(DetailsActivity.this, number);
                    break;
                case 2:
                    AppPreferences prefs = new AppPreferences(DetailsActivity.this);

                    // The dial code is prefixed to the national number. For example,
                    // countryCode 44 and nationalNumber 7700900123 give "+447700900123". The same
                    // string is saved as the last clipboard value.
                    String fullNumber = "+" + String.valueOf(countryCode) + nationalNumber;
                    ContactUtils.copyToClipboard(DetailsActivity.this, fullNumber);
                    prefs.setLastClipboardString(fullNumber);

                    dialog.dismiss();

                    Toast.makeText(DetailsActivity.this, getString(R.string.copiedToClipboard), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    dialog.dismiss();
                    break;
            }
        }
    };

    View.OnClickListener emailActionsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The item order must match the case indexes 0 to 2 in emailActionListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
            builder.setTitle(getString(R.string.takeAction));
            builder.setItems(new CharSequence[]{
                    getString(R.string.sendEmail),
                    getString(R.string.copyEmail),
                    getString(R.string.cancel),
            }, emailActionListener);

            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Same scan as getFirstNumber, over the email field: first non-empty email, or null.
     */
    private String getFirstEmail(List<Match> matches) {
        String result = null;

        if (matches != null && matches.size() > 0) {
            for (Match m : matches) {
                if (m.email != null && m.email.length() > 0) {
                    result = m.email;
                    break;
                }
            }
        }

        return result;
    }

    DialogInterface.OnClickListener emailActionListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            String email = getFirstEmail(matches);

            switch (which)
            {
                case 0:
                    dialog.dismiss();
                    // The message/rfc822 type narrows the chooser to mail apps, and EXTRA_EMAIL
                    // takes an array of recipients, here the single address found.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[] { email });

                    startActivity(emailIntent);
                    break;
                case 1:
                    new AppPreferences(DetailsActivity.this);
                    ContactUtils.copyToClipboard(DetailsActivity.this, email);

                    dialog.dismiss();

                    Toast.makeText(DetailsActivity.this, getString(R.string.copiedToClipboard), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    dialog.dismiss();
                    break;
            }
        }
    };

    View.OnClickListener quickReplyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Positions 0 to 2 are canned replies, 3 opens the chat screen and 4 is cancel;
            // quickReplyChoiceListener relies on this order.
            AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
            builder.setTitle(getString(R.string.sendFreeMsg));
            builder.setItems(new CharSequence[]{
                    getString(R.string.willCallYouBack),
                    getString(R.string.busyRightNow),
                    getString(R.string.inAMeeting),
                    getString(R.string.customMessage),
                    getString(R.string.cancel),
            }, quickReplyChoiceListener);

            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    DialogInterface.OnClickListener quickReplyChoiceListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Each canned reply is stored and sent by sendChatMessage before the sheet finishes.
            // Cancel (index 4) has no case and is closed by the dismiss after the switch.
            switch (which)
            {
                case 0:
                    String message = getString(R.string.willCallYouBack);
                    sendChatMessage(message);
                    dialog.dismiss();
                    finish();
                    break;
                case 1:
                    message = getString(R.string.busyRightNow);
                    sendChatMessage(message);
                    dialog.dismiss();
                    finish();
                    break;
                case 2:
                    message = getString(R.string.inAMeeting);
                    sendChatMessage(message);
                    dialog.dismiss();
                    finish();
                    break;
                case 3:
                    // Reuses the open-chat path, which ignores the view it is given and finishes
                    // the activity only when the first match has a userId.
                    openChatListener.onClick(quickReplyLayout);
                    break;
            }

            dialog.dismiss();
        }
    };

    View.OnClickListener smsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the number field taken from the first match, unlike the dialog path that scans
            // every match.
            CallSmsHelper.sendSms(DetailsActivity.this, number);
        }
    };

    View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CallSmsHelper.call(DetailsActivity.this, number);
        }
    };

    View.OnClickListener moreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Acts as a toggle: a click while the popup is open only closes it, otherwise a fresh
            // popup is inflated, so chatLayout and quickReplyLayout always refer to the latest
            // popup.
            if (popupWindow != null && popupWindow.isShowing()) {
                if (popupWindow != null && popupWindow.isShowing()) {

                    popupWindow.dismiss();
                }
            }
            else {
                LayoutInflater layoutInflater
                        = (LayoutInflater) DetailsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);

                View popupView = layoutInflater.inflate(R.layout.custom_dialog_details_activity_on_more, null);

                chatLayout = (LinearLayout) popupView.findViewById(R.id.layoutchat);
                quickReplyLayout = (LinearLayout) popupView.findViewById(R.id.layoutQuickReplay);

                // Chat and quick reply rows are offered only for a match with an account, since
                // both send to userId.
                if(userId> 0) {

                    quickReplyLayout.setVisibility(View.VISIBLE);
                    chatLayout.setVisibility(View.VISIBLE);

                    chatLayout.setOnClickListener(openChatListener);
                    quickReplyLayout.setOnClickListener(quickReplyListener);

                }else{
                    quickReplyLayout.setVisibility(View.GONE);
                    chatLayout.setVisibility(View.GONE);
                }

                // The popup is not focusable (last argument false), so touches outside it reach
                // the main layout, where dismissPopupListener closes it.
                popupWindow = new PopupWindow(
                        popupView,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        false);

                // Gravity.END with zero offsets places the popup at the end edge of the window
                // that holds the clicked view.
                popupWindow.showAtLocation(view, Gravity.END, 0, 0);
            }
        }
    };

    View.OnClickListener saveContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (matches != null && matches.size() > 0) {

                Match match = matches.get(0);

                // ACTION_INSERT_OR_EDIT lets the contacts app offer a new contact or an existing
                // one to add to, prefilled with the first match's name, number and email.
                Intent insertIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                insertIntent.setType("vnd.android.cursor.item/contact");

                insertIntent.putExtra(ContactsContract.Intents.Insert.NAME, match.name);
                insertIntent.putExtra(ContactsContract.Intents.Insert.PHONE, match.number);
                insertIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, match.email);

                startActivity(insertIntent);
            }
        }
    };

    View.OnClickListener openChatListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (matches != null && matches.size() > 0) {

                Match match = matches.get(0);

                // Without an account id the click does nothing and the sheet stays open.
                if(match.userId>0 ) {

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                    intent.putExtra("forwardAction", "Chat");
                    intent.putExtra("userId", match.userId);
                    intent.putExtra("name", match.name);

                    // FLAG_ACTIVITY_SINGLE_TOP makes an existing MainActivity at the top of the
                    // stack receive the intent through onNewIntent instead of a new instance being
                    // created.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    startActivity(intent);

                    finish();
                }
            }
        }
    };

    View.OnClickListener openContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (matches != null && matches.size() > 0) {

                Match match = matches.get(0);

                // Forwards the parsed dial code and national number for a contact search; userId
                // is sent even when it is 0.
                Intent contactIntent = new Intent(getApplicationContext(), MainActivity.class);

                contactIntent.putExtra("forwardAction", "SearchContact");
                contactIntent.putExtra("number", nationalNumber);
                contactIntent.putExtra("dialCode", countryCode);
                contactIntent.putExtra("userId", userId);

                contactIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(contactIntent);

                finish();
            }
        }
    };

    /**
     * Asks for confirmation, then blocks the current number or user
     * */
    View.OnClickListener blockListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Yes starts blockNumber, which may first stop to ask for the call permission; No only
            // dismisses the dialog.
            DialogUtils.showDialog(DetailsActivity.this,
                    getString(R.string.blockContact),
                    getString(R.string.blockContactConfirmation),
                    getString(R.string.yes),
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            blockNumber();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
        }
    };

    /**
     * Closes the activity when the back button is pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the sheet directly and returns without passing the event to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Initialises the ad SDK with the publisher id from resources and loads one banner into the
     * adView from the activity layout.
     */
    private void initAds() {

        MobileAds.initialize(this,getString(R.string.admob_publisher_id));
        adView = (AdView) findViewById(R.id.adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // initAds runs after bindViews, so adContainer is normally set here; it is made
                // visible only once an ad has arrived.
                if(adContainer !=null){
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // Test device ids are read from a string resource and added to the request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device_ids))
                .build();

        adView.loadAd(adRequest);
    }


    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Looks up every view of the sheet and wires each action row, the number text, the contact
     * image, the close button and the more button to the listener fields declared above.
     */
    private void bindViews(){
        adContainer = (LinearLayout) findViewById(R.id.ad_container);

        callLayout = (ViewGroup) findViewById(R.id.layoutCall);
        saveLayout = (ViewGroup) findViewById(R.id.layoutSave);
        blockLayout = (ViewGroup) findViewById(R.id.layoutBlock);
        moreLayout =  (ViewGroup) findViewById(R.id.layoutMore);
        smsLayout = (ViewGroup) findViewById(R.id.layoutSms);

        callLayout.setOnClickListener(callListener);
        saveLayout.setOnClickListener(saveContactListener);
        blockLayout.setOnClickListener(blockListener);
        moreLayout.setOnClickListener(moreMenuListener);
        smsLayout.setOnClickListener(smsListener);

        coordinatorLayout = (LinearLayout) findViewById(R.id.coordinator_layout);
        mainLayout = (ViewGroup) findViewById(R.id.main_details_actvity_layout);
        // Touches on the main layout close an open more-menu popup.
        mainLayout.setOnTouchListener(dismissPopupListener);

        closeButton = (ImageView)findViewById(R.id.btnClose);
        closeButton.setOnClickListener(closeListener);

        contactImage = (ImageView)findViewById(R.id.imgContact);
        contactImage.setOnClickListener(openContactListener);

        blockStatusText =(TextView)findViewById(R.id.txtBlockStatue);

        numberText =(TextView)findViewById(R.id.txtNumber);
        numberText.setOnClickListener(phoneActionsListener);

        nameText =(TextView)findViewById(R.id.txtName);
        secondaryNameText =(TextView)findViewById(R.id.txtSecondaryName);

        proBadge =(TextView)findViewById(R.id.proBadge);

        operatorText = (TextView)findViewById(R.id.txtOperator);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        moreButton = (Button) findViewById(R.id.btnMore);
        moreButton.setOnClickListener(moreButtonListener);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Pausing here and resuming in onResume tie the handler to the visible part of the
        // lifecycle; the block service is built with this handler.
        handler.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the message locally first, so it exists in the chat history even when nothing can be
     * sent right now, then sends it only if a network is available.
     */
    private void sendChatMessage(String message){
        ChatMessage chatMessage = new ChatMessage();

        chatMessage.timestamp = System.currentTimeMillis();
        chatMessage.content = message;
        chatMessage.status = 0;
        chatMessage.userId = userId;
        chatMessage.viewType = 0;
        chatMessage.userImage = imageUrl;
        chatMessage.userName = contactName;

        final LocalDataStore localDataStore = LocalDataStore.getInstance(DetailsActivity.this);

        // The id returned by the insert becomes itemId and is the local id sent with the request,
        // which lets the failure callback update the same row.
        chatMessage.itemId = localDataStore.insertChatMessageWithoutId(
                chatMessage.viewType,
                chatMessage.userId,
                chatMessage.userName,
                chatMessage.userImage,
                chatMessage.timestamp,
                chatMessage.content,
                chatMessage.status,
                false);

        boolean isConnected = ContactUtils.isNetworkAvailable(DetailsActivity.this);

        if(isConnected){
            // The recipient's userId is passed as toUserId.
            sendMessageToServer(localDataStore, chatMessage.itemId, userId, message);
        }
        else{
            // With no network only a toast is shown; this method makes no send attempt later.
            Toast.makeText(DetailsActivity.this,
                    getString(R.string.msgWillBeSentWhenYourConnected),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the stored chat message to the server and marks it as failed locally if the request fails
     * */
    private void sendMessageToServer(final LocalDataStore localDataStore, final long localId, long toUserId, String message){

        //Create our service
        ApiService service =
                RetrofitClient.createService(DetailsActivity.this,
                        ApiService.class,
                        AuthHelper.getAuthToken(DetailsActivity.this));

        // The local row id is sent along with the recipient and text.
        Call<ApiResponse<SendChatMessageResponse>> call = service.sendChatMessage(localId, toUserId, message);

        call.enqueue(new Callback<ApiResponse<SendChatMessageResponse>>() {
            // Responses are not inspected here, including HTTP error responses, so the local row
            // keeps the status 0 it was stored with.
            @Override
            public void onResponse(Call<ApiResponse<SendChatMessageResponse>> call, Response<ApiResponse<SendChatMessageResponse>> response) {

            }

            @Override
            public void onFailure(Call<ApiResponse<SendChatMessageResponse>> call, Throwable t) {
                // Only transport failures reach this point; the row is rewritten with status 4 and
                // the current time.
                localDataStore.updateChatMessageStatusById(localId, 4, System.currentTimeMillis());
            }
        });
    }

    /**
     * Blocks the number or user on the server and adds it to the local block list.
     * */
    private void blockNumber() {
        // Blocking goes ahead only when CALL_PHONE is granted. Otherwise hasCallPermission starts
        // the request and returns false, and onRequestPermissionsResult calls blockNumber again
        // once the permission is granted. On denial nothing happens.
        if(hasCallPermission()) {

            final ApiService service =
                    RetrofitClient.createService(
                            DetailsActivity.this,
                            ApiService.class,
                            AuthHelper.getAuthToken(DetailsActivity.this),
                            handler);

            // The progress dialog is dismissed in both callbacks, whatever the outcome.
            final ProgressDialog progressDialog = ProgressDialog.show(DetailsActivity.this,
                    getString(R.string.blockContact),
                    getString(R.string.blockingContact));

            // userId may be 0 when the number has no account; the dial code and national number
            // are always sent.
            Call<ApiResponse<BlockUserResponse>> call = service.blockUserByNumber(userId, countryCode, nationalNumber);

            call.enqueue(new Callback<ApiResponse<BlockUserResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<BlockUserResponse>> call, Response<ApiResponse<BlockUserResponse>> response) {

                    progressDialog.dismiss();

                    if(response!=null && response.isSuccessful()) {
                        ApiResponse<BlockUserResponse> result = response.body();

                        // A null body and a status other than OK both fall to the error snackbar
                        // in the else branch.
                        if(result!=null && result.Data.statusCode== BaseResponse.STATUS_CODE_OK) {
                            AppPreferences prefs = new AppPreferences(DetailsActivity.this);

                            //Delete chat message locally
                            LocalDataStore dataStore = LocalDataStore.getInstance(DetailsActivity.this);
                            // Chat messages for this user are removed as soon as the server
                            // reports OK, before blockedUser is checked.
                            dataStore.deleteChatMessagesForUser(userId);

                            if(result.Data.blockedUser!=null) {
                                // Arrays.asList returns a fixed-size list, so it is copied into a
                                // LinkedList before the new entry is appended and the whole array
                                // is saved back.
                                BlockedUser[] currentBlockedList = prefs.getBlockList();
                                List<BlockedUser> newBlockedList = new LinkedList<>(Arrays.asList(currentBlockedList));
                                newBlockedList.add(result.Data.blockedUser);

                                prefs.setBlockList(newBlockedList.toArray(new BlockedUser[0]));
                                Toast.makeText(DetailsActivity.this, getString(R.string.contactBlocked), Toast.LENGTH_SHORT).show();

                                // The label is refreshed from the updated block list just before
                                // the sheet closes.
                                updateBlockStatus();

                                finish();
                            }
                        }else{
                            Snackbar.make(coordinatorLayout, getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        // Reached when the HTTP call completes with a non-success code.
                        Snackbar.make(coordinatorLayout, getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<BlockUserResponse>> call, Throwable t) {
                    progressDialog.dismiss();
                    Snackbar.make(coordinatorLayout, getString(R.string.errorBlocking), Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void updateBlockStatus() {

        // Picks the check that matches the ids known. For example, userId 0 with countryCode 44
        // and nationalNumber 7700900123 uses isNumberBlocked. When none are known, isBlocked keeps
        // its previous value, initially false.
        if(userId > 0 && countryCode > 0 && nationalNumber > 0)
            isBlocked = ContactUtils.isBlockedUserOrNumber(DetailsActivity.this,
                    userId,
                    countryCode,
                    nationalNumber);
        else if(userId > 0)
            isBlocked = ContactUtils.isUserBlocked(DetailsActivity.this, userId);
        else if(countryCode > 0 && nationalNumber > 0)
            isBlocked = ContactUtils.isNumberBlocked(DetailsActivity.this, countryCode, nationalNumber);

        // Only the label changes; which block check was used does not affect the text.
        if(isBlocked) {
            this.blockStatusText.setText(R.string.blocked);
        }
        else{
            this.blockStatusText.setText(R.string.blockSmall);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // 110 is the request code passed by both request paths in hasCallPermission, so a
            // grant here resumes the block that was waiting on the permission.
            case 110:

                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    blockNumber();
                }

                break;
        }

    }

    /**
     * Checks if this app has access to the call phone permission
     * and requests for it if necessary.
     * */
    private boolean hasCallPermission(){
        //Request for call phone permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CALL_PHONE)) {

                // Show an explanation to the user; the permission is requested
                // once the user confirms the dialog.

                DialogUtils.showMessageWithOk(DetailsActivity.this, null,
                        getString(R.string.accessCallPhonePermissionExplaination),
                        new DialogInterface.OnClickListener() {
                            // In the rationale branch the permission is requested only after the
                            // user confirms the explanation dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(DetailsActivity.this,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        110);
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                        110);
            }

            // Returns false whether the rationale was shown or the request was made directly; in
            // both cases the answer arrives later through onRequestPermissionsResult.
            return false;
        }
        else{
            return true;
        }
    }

    private void populateDetails(boolean isIncomingCall){
        // A null or empty list leaves every view as the layout defines it.
        if(matches == null || matches.size() <=0){
            return;
        }

        Match match = matches.get(0);

        if(match.name!=null && match.name.length()>0){
            this.nameText.setText(match.name);
        }
        else{
            this.nameText.setVisibility(View.GONE);
        }

        if(match.secondaryName !=null && match.secondaryName.length()>0){
            this.secondaryNameText.setText(match.secondaryName);
            this.secondaryNameText.setText(match.secondaryName);
            this.secondaryNameText.setVisibility(View.VISIBLE);
        }
        else{
            this.secondaryNameText.setVisibility(View.GONE);
        }

        if(match.isPro){
            this.proBadge.setVisibility(View.VISIBLE);
        }
        else{
            this.proBadge.setVisibility(View.GONE);
        }

        if(match.number!=null && match.number.length()>0){
            this.numberText.setText(match.number);
            this.numberText.setVisibility(View.VISIBLE);
        }
        else{
            this.numberText.setVisibility(View.GONE);
        }

        boolean isExistingContact = false;

        // Without READ_CONTACTS the lookup is skipped and the number counts as not saved, so the
        // save row is shown for any non-empty number.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            isExistingContact = ContactUtils.isPhoneNumberInContacts(this, match.number);
        }

        // The save row appears only when there is a number to save and it is not already in the
        // contacts.
        if (match.number != null && match.number.length()>0 && !isExistingContact) {
            this.saveLayout.setVisibility(View.VISIBLE);
        }
        else{
            this.saveLayout.setVisibility(View.GONE);
        }

        if(match.imageUrl !=null && match.imageUrl.length() !=0){
            loadContactImage(match.imageUrl);
        }
        else{
            // With no image URL the anonymous picture is shown and the progress bar fades from
            // alpha 1 to 0 over 1000 ms; it is faded, not removed from the layout.
            this.contactImage.setImageResource(R.drawable.caller_profile_anonymous);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, .0f);
            fadeOut.setDuration(1000);
            fadeOut.start();
        }

        // With no account the more row is hidden and its click listener removed, since the popup
        // it opens only offers account actions.
        if((userId <= 0) ){
            moreLayout.setVisibility(View.GONE);
            moreLayout.setOnClickListener(null);
        }
    }

    /**
     * ImageLoader shows one drawable while loading and a different one if loading fails. The
     * progress bar is hidden as soon as the request is started, not when the image arrives.
     */
    private void loadContactImage(String imageUrl){

        ImageLoader.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.caller_profile_anonymous)
                .error(R.drawable.anonymous_profile_pic)
                .into(this.contactImage);

        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * The number argument is the national number, sent as "number" next to "dialCode".
     */
    private void openUserProfile(long userId, int countryCode, long number){
        final Intent profileIntent = new Intent(getApplicationContext(), MainActivity.class);

        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought forward,
        // activities above it are cleared, and it receives this intent through onNewIntent instead
        // of being recreated.
        profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        profileIntent.putExtra("forward", true);

        profileIntent.putExtra("forwardAction", "UserProfile");
        profileIntent.putExtra("userId", userId);
        profileIntent.putExtra("dialCode", countryCode);
        profileIntent.putExtra("number", number);

        // The "forward" flag and the UserProfile action are read by MainActivity, and this sheet
        // finishes right after starting it.
        startActivity(profileIntent);

        finish();
    }
}
