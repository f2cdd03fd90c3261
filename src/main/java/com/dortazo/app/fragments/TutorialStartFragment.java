/*
 * Runs the tutorial pager and the phone-number login that follows it. After first layout a start
 * panel is pushed below its resting position, and it slides in when the page at index 2 is
 * selected. Its button checks the phone-state and SMS permissions, then launches Account Kit's
 * phone login. Permission steps are chained as PermissionCallback objects; those waiting on a
 * system answer are parked in pendingCallbacks under their request codes until
 * onRequestPermissionsResult resumes them. A successful login passes the access token to
 * CreateProfileFragment, which replaces this screen.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dortazo.app.R;
import com.dortazo.app.adapters.MainPagerAdapter;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.PausableHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TutorialStartFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private MainPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Request code for the Account Kit activity, matched in onActivityResult.
     */
    private static final int APP_REQUEST_CODE = 1;
    private TabLayout tabLayout;
    private Button startButton;
    private TextView eulaText;

    //permission reading stuff
    private static final int REQUEST_CODE_READ_PHONE_STATE = 100;
    /**
     * One step of a permission chain: proceed runs the step, which may ask for a permission and
     * then call the next step.
     */
    private interface PermissionCallback {
        void proceed();
    }
    /**
     * Holds callbacks waiting on a permission answer, keyed by the request code they were asked
     * with; each entry is removed when answered or when declined in the rationale dialog.
     */
    private final Map<Integer, PermissionCallback> pendingCallbacks = new HashMap<>();
    /**
     * Grows by one for each parked request, so the first uses 4000 and the next 4001, keeping them
     * apart from the 100 that onClick uses.
     */
    private int nextRequestCode = 4000;

    private PausableHandler lifecycleHandler;
    private ViewGroup startLayout;
    /**
     * Resting y of the start panel, recorded after its first layout; the hidden position is baseY
     * plus baseHeight.
     */
    private float baseY = 0;
    private int baseHeight = 0;
    /**
     * Starts true because the layout listener moves the panel down by its own height on first
     * layout.
     */
    private boolean panelHidden = true;


    public static Fragment newInstance() {

        return new TutorialStartFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleHandler = new PausableHandler(Looper.getMainLooper());
    }

    public TutorialStartFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_tutorial_start, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews();
        setupPager();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleHandler.pause();
    }

    @Override
    public void onResume(){
        super.onResume();
        lifecycleHandler.resume();
    }

    private void bindViews(){
        pager = (ViewPager) getView().findViewById(R.id.viewPager);
        tabLayout = (TabLayout) getView().findViewById(R.id.tab_layout);

        startLayout = (ViewGroup) getView().findViewById(R.id.layoutStart);
        startButton = (Button) getView().findViewById(R.id.btnStart);

        eulaText = (TextView) getView().findViewById(R.id.txtEula);

        // Html.fromHtml turns the string resource's markup into spans, and LinkMovementMethod
        // makes its links tappable.
        eulaText.setText(Html.fromHtml(getString(R.string.eula_text)));
        eulaText.setMovementMethod(LinkMovementMethod.getInstance());

        startButton.setOnClickListener(this);

        //Panel animation stuff: once laid out, move the start panel below its resting position
        ViewTreeObserver vto = startLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d("baseY", String.valueOf(startLayout.getY()));
                Log.d("baseY", String.valueOf(startLayout.getHeight()));
                // The listener removes itself first so it runs once; a second layout pass would
                // otherwise read the already shifted y as the base and push the panel down again.
                startLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                baseY = startLayout.getY();
                baseHeight = startLayout.getHeight();
                // For example, a baseY of 1200 and a height of 300 park the panel at 1500, and
                // onPageSelected animates between those two values.
                startLayout.setY(baseY + baseHeight);
            }
        });

    }

    private void setupPager(){
        pagerAdapter = new MainPagerAdapter(getContext(), getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(pager);
    }

    /**
     * Handles the start button. If READ_PHONE_STATE is already granted, it starts the phone login
     * at once without checking RECEIVE_SMS. Otherwise it requests READ_PHONE_STATE, plus
     * RECEIVE_SMS if that is missing, under REQUEST_CODE_READ_PHONE_STATE, first showing a
     * rationale dialog when the system asks for one.
     */
    @Override
    public void onClick(View v) {
        //Start account kit with the phone login type, asking for the needed permissions first

        final List<String> permissions = new ArrayList<>();
        //ensure permission to read the phone state
        int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED){
            // READ_PHONE_STATE is always first in the list, which is why
            // onRequestPermissionsResult reads only grantResults[0] for this request code.
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        else{
            startPhoneLogin(LoginType.PHONE);
            return;
        }

        permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS);
        if (permission != PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.RECEIVE_SMS);
        }

        if (permissions.size() >0){
            // Only READ_PHONE_STATE decides whether the explanation is shown; tapping OK on it
            // then makes the same request as the else branch.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)){
                DialogUtils.showMessageWithOk(getActivity(), null,
                        getString(R.string.accessPhoneStateExplaination), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE_READ_PHONE_STATE);
                    }
                });
            }
            else{
                requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE_READ_PHONE_STATE);
            }
        }
    }

    /**
     * Handles the Account Kit result. A cancelled or failed login does nothing. A login with a
     * token replaces the main content with CreateProfileFragment, passing the token under the
     * AccessToken key, and does not add to the back stack.
     */
    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case APP_REQUEST_CODE: // confirm that this response matches your request
                AccountKitLoginResult loginResult = AccountKit.loginResultWithIntent(data);
                if (loginResult != null && !loginResult.wasCancelled()) {
                    if (loginResult.getError() != null) {
                        loginResult.getError().getErrorType().getMessage();
                    } else {
                        final AccessToken accessToken = loginResult.getAccessToken();

                        if (accessToken != null && accessToken.getToken() != null) {

                            HashMap<String, String> params = new HashMap<>();
                            params.put("AccessToken", accessToken.getToken());

                            //go to create account layout
                            getFragmentManager().beginTransaction().replace(R.id.mainContent, CreateProfileFragment.newInstance(params)).commit();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the Account Kit intent for a token response, plus a chain of callbacks that ends in
     * launching the activity. For PHONE, each feature the configuration enables while Google Play
     * services is unavailable wraps the chain in a permission step. The phone-state wrapper goes
     * on last, so it runs first. With both wrappers, proceed asks for READ_PHONE_STATE, on grant
     * asks for RECEIVE_SMS, and on that grant starts the login.
     */
    private void startPhoneLogin(LoginType type){
        final Intent intent = new Intent(getActivity(), AccountKitActivity.class);
        final AccountKitConfiguration configuration =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        type,
                        AccountKitActivity.ResponseType.TOKEN)
                        .build();
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration);
        // Initiate the Account Kit login activity
        PermissionCallback confirmationCallback = new PermissionCallback() {
            @Override
            public void proceed() {
                // startActivityForResult on the fragment sends the result to this fragment's
                // onActivityResult under APP_REQUEST_CODE.
                startActivityForResult(intent, APP_REQUEST_CODE);
            }
        };


        switch (type) {
            case PHONE:
                if(configuration.isReceiveSMSEnabled() && !isSmsSupported()) {
                    // The current chain is captured in a final local so the new wrapper calls the
                    // old step rather than itself.
                    final PermissionCallback next = confirmationCallback;
                    confirmationCallback = new PermissionCallback() {
                        @Override
                        public void proceed() {
                            ensurePermission(
                                    Manifest.permission.RECEIVE_SMS,
                                    R.string.permissions_receive_sms_title,
                                    R.string.permissions_receive_sms_message, next);
                        }
                    };
                }
                if(configuration.isReadPhoneStateEnabled() && !isPhoneStateSupported()) {
                    final PermissionCallback next = confirmationCallback;
                    confirmationCallback = new PermissionCallback() {
                        @Override
                        public void proceed() {
                            ensurePermission(
                                    Manifest.permission.READ_PHONE_STATE,
                                    R.string.permissions_read_phone_state_title,
                                    R.string.permissions_read_phone_state_message, next);
                        }
                    };
                }
                break;

            default:
                break;
        }

        // Starts the chain; with no wrappers this launches Account Kit directly.
        confirmationCallback.proceed();
    }

    /**
     * True when Google Play services reports SUCCESS; only then is the phone-state step left out
     * of the chain.
     */
    private boolean isPhoneStateSupported() {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * The same Play services check as isPhoneStateSupported, applied to the RECEIVE_SMS step.
     */
    private boolean isSmsSupported() {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * Runtime permissions start at Android 6.0, so below that version it proceeds straight away; a
     * null callback is allowed and simply ends the chain.
     */
    private void ensurePermission(
            final String permission,
            final int titleId,
            final int messageId,
            final PermissionCallback permissionCallback){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (permissionCallback != null) {
                permissionCallback.proceed();
            }
            return;
        }

        requestPermissionWithDialog(permission, titleId, messageId, permissionCallback);
    }

    /**
     * Proceeds at once if the permission is held. Otherwise it parks the callback under a fresh
     * request code and asks, first showing a titled rationale dialog when the system wants one.
     * Choosing no removes the parked callback, so the chain stops there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionWithDialog(
            final String permission,
            final int titleId,
            final int messageId,
            final PermissionCallback permissionCallback) {

        // If we already have the permission, then simply call the callback
        if (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            if (permissionCallback != null) {
                permissionCallback.proceed();
            }
            return;
        }

        // Otherwise, add it to the set of pending request codes and request the permission
        final int requestCode = nextRequestCode++;
        // Parked before the request is made, so the answer finds its callback; the code is kept
        // final so the dialog listeners can use it.
        pendingCallbacks.put(requestCode, permissionCallback);

        if (shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(titleId).setMessage(messageId)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pendingCallbacks.remove(requestCode);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * REQUEST_CODE_READ_PHONE_STATE starts the login; another code resumes the step parked under it
     * once granted. An empty grantResults, as on an interrupted request, does nothing.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case REQUEST_CODE_READ_PHONE_STATE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { //if the READ_PHONE_STATE request was approved start the phone login
                        startPhoneLogin(LoginType.PHONE);
                    }
                }
                break;

            default:
                // Removed whether or not the permission was granted, so a denial drops the rest of
                // the chain and the map keeps no stale entries.
                PermissionCallback callback = pendingCallbacks.remove(requestCode);
                if (callback != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callback.proceed();
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Selecting the page at index 2 slides the panel from its parked spot up to baseY;
        // selecting any other page while the panel is shown slides it back down by its height.
        if (position == 2 && panelHidden){
            //slide panel in
            ObjectAnimator animator = ObjectAnimator.ofFloat(startLayout, "y", baseY);
            animator.start();
            panelHidden = false;
        }
        else if (!panelHidden){
            //slide panel out
            panelHidden = true;
            // Both ends are given here, so the slide starts at baseY.
            ObjectAnimator animator = ObjectAnimator.ofFloat(startLayout, "y", baseY, baseY+baseHeight);
            animator.start();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
