/*
 * Hosts the app's screens and ties them to the Play Store billing service, the network listener
 * and the background jobs. onCreate binds billing, registers the purchase-update receiver and the
 * network listener, then builds the root screen and opens any forwarded screen; onDestroy undoes
 * each registration. Billing state comes from the service connection or a PURCHASES_UPDATED
 * broadcast into onBroadcastReceived. That method queries purchases off the UI thread and stores
 * the answer in subscriptionActive for isEnabled. The static instance lets other code update the
 * drawer header and chat badge without holding the activity.
 */
package com.dortazo.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobService;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.callbacks.StateListener;
import com.dortazo.app.database.LocalDataStore;
import com.dortazo.app.fragments.BlockedContactsFragment;
import com.dortazo.app.fragments.BuyProFragment;
import com.dortazo.app.fragments.CallLogFragment;
import com.dortazo.app.fragments.ChatFragment;
import com.dortazo.app.fragments.ChatsFragment;
import com.dortazo.app.fragments.ContactsFragment;
import com.dortazo.app.fragments.EditProfileFragment;
import com.dortazo.app.fragments.FriendsFragment;
import com.dortazo.app.fragments.NotificationsFragment;
import com.dortazo.app.fragments.PreferencesFragment;
import com.dortazo.app.fragments.ProfileFragment;
import com.dortazo.app.fragments.ScreenCallbacks;
import com.dortazo.app.fragments.SearchFragment;
import com.dortazo.app.fragments.TutorialStartFragment;
import com.dortazo.app.fragments.UpdateAppFragment;
import com.dortazo.app.gcm.GsmInstanceIDListenerService;
import com.dortazo.app.googleInAppBilling.IabBroadcastReceiver;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.CallSmsHelper;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.helpers.InAppNotifier;
import com.dortazo.app.models.UserProfile;
import com.dortazo.app.services.CopiedNumbersJobService;
import com.dortazo.app.services.NetworkStateReceiver;
import com.dortazo.app.services.SyncChatsJobService;
import com.dortazo.app.services.SyncContactsJobService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher: hosts every screen in R.id.mainContent, with the drawer, the bottom controls and the in-app
 * notification container. initialize() routes to the tutorial or to the call log from the stored login.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, IabBroadcastReceiver.Listener, StateListener {

    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, since a newer
     * activity may already have replaced it. The static helpers at the end check it for null.
     */
    public static MainActivity instance;
    /**
     * True only between onResume and onPause.
     */
    public static boolean isVisible;

    public InAppNotifier notificationsManager;

    /**
     * Type of the single sync account that startBackgroundWork creates, with AUTHORITY made
     * syncable and set to sync automatically.
     */
    private static final String ACCOUNT_TYPE = "dortazo.com";
    private static final String AUTHORITY = "com.dortazo.app.provider";
    /**
     * Permission results with this code go to CallSmsHelper instead of the top screen.
     */
    private static final int REQUEST_CODE_CALL_PHONE = 100;

    private DrawerLayout drawerLayout;
    private ViewGroup notificationsContainer;
    private View bottomControls;
    private TextView txtChatBadge;
    private ImageView headerImage;
    private TextView headerName;
    private TextView headerNumber;
    private TextView headerPro;
    private ProgressBar headerProgress;

    /**
     * Null until the service connects and again after it disconnects, so callers of
     * getBillingService must expect null.
     */
    private IInAppBillingService billingService;
    private IabBroadcastReceiver billingReceiver;
    /**
     * Written from the ContactUtils executor thread and read from the UI thread through isEnabled,
     * hence volatile.
     */
    private volatile boolean subscriptionActive;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // Checks purchases as soon as the service is bound, not only when a purchase broadcast
            // arrives.
            onBroadcastReceived();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the static helpers reach this activity for its whole life.
        instance = this;
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        notificationsContainer = (ViewGroup) findViewById(R.id.notificationsContainer);
        bottomControls = findViewById(R.id.bottomControls);
        txtChatBadge = (TextView) findViewById(R.id.txtChatBadge);
        // Needs notificationsContainer, which is found just above.
        notificationsManager = new InAppNotifier(this, notificationsContainer);

        NavigationView navigation = (NavigationView) findViewById(R.id.navigation);
        navigation.setNavigationItemSelectedListener(this);
        View header = navigation.getHeaderView(0);
        headerImage = (ImageView) header.findViewById(R.id.imgHeaderUser);
        headerName = (TextView) header.findViewById(R.id.txtHeaderName);
        headerNumber = (TextView) header.findViewById(R.id.txtHeaderNumber);
        headerPro = (TextView) header.findViewById(R.id.txtHeaderPro);
        headerProgress = (ProgressBar) header.findViewById(R.id.profileProgress);
        // The header has no case of its own in onClick, so its click falls to the default branch
        // and opens profile editing.
        header.setOnClickListener(this);

        for (int id : new int[]{R.id.btnCalls, R.id.btnContacts, R.id.btnChats, R.id.btnDialPad}) {
            findViewById(id).setOnClickListener(this);
        }

        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Narrows the implicit intent to the Play Store package, since newer Android versions
        // refuse to bind a service from an implicit intent.
        billingIntent.setPackage("com.android.vending");
        bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
        billingReceiver = new IabBroadcastReceiver(this);
        // The receiver gets this activity as its Listener, whose onBroadcastReceived rechecks the
        // subscription on each purchase update.
        registerReceiver(billingReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
        // Connection changes arrive in onStateChanged; the listener is removed again in onDestroy.
        NetworkStateReceiver.addListener(this);

        // After recreation the fragment manager restores the screens, and showRoot here would
        // replace what was restored.
        if (savedInstanceState == null) {
            initialize();
        }
        // onCreate is on the UI thread, so initialize's runnable has already run and the forwarded
        // screen lands on top of the new root.
        handleForward(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent.
        setIntent(intent);
        handleForward(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        NetworkStateReceiver.removeListener(this);
        // Each call undoes one registration made in onCreate.
        unregisterReceiver(billingReceiver);
        unbindService(billingConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the screens from the stored login: the call log when signed in, the tutorial otherwise. Runs on
     * the UI thread, whatever thread calls it (the logout push calls it from its worker).
     */
    public void initialize() {
        // Runs at once when already on the UI thread; otherwise it is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The user counts as signed in only with both an auth token and a stored user.
                boolean loggedIn = AuthHelper.hasAuthToken(MainActivity.this) && AuthHelper.isUserStored(MainActivity.this);
                bottomControls.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
                drawerLayout.setDrawerLockMode(loggedIn ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (!loggedIn) {
                    // The tutorial root has no tag, so searchNumber never mistakes it for the call
                    // log.
                    showRoot(TutorialStartFragment.newInstance(), null);
                    // Shown on top of the tutorial when the preferences hold logged-out info.
                    if (new AppPreferences(MainActivity.this).hasLoggedOutInfo()) {
                        DialogUtils.showMessage(MainActivity.this, getString(R.string.loggedOut), getString(R.string.loggedOutDifferentDevice));
                    }
                    return;
                }
                // The Main tag lets searchNumber find this call log later.
                showRoot(CallLogFragment.newInstance(), "Main");
                updateProfileInfo();
                updateProfileProgress();
                updateChatBadge(LocalDataStore.getInstance(MainActivity.this).getUnreadChatCount());
                startBackgroundWork();
            }
        });
    }

    /**
     * Runs after each signed-in initialize. It makes sure the sync account exists, schedules the
     * three jobs and sends the push token if still unsent. It also asks for overlay permission
     * when needed and shows a forced update screen when the preferences require one.
     */
    private void startBackgroundWork() {
        AppPreferences preferences = new AppPreferences(this);
        AccountManager accountManager = AccountManager.get(this);
        // Only when no account of this type exists yet; if adding it fails, the sync settings are
        // left untouched.
        if (accountManager.getAccountsByType(ACCOUNT_TYPE).length == 0) {
            Account account = new Account(getString(R.string.app_name), ACCOUNT_TYPE);
            if (accountManager.addAccountExplicitly(account, null, null)) {
                ContentResolver.setIsSyncable(account, AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
            }
        }

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        dispatcher.mustSchedule(buildJob(dispatcher, SyncContactsJobService.class, Constraint.ON_ANY_NETWORK));
        dispatcher.mustSchedule(buildJob(dispatcher, SyncChatsJobService.class, Constraint.ON_ANY_NETWORK));
        // A constraint of 0 means none is set; see buildJob.
        dispatcher.mustSchedule(buildJob(dispatcher, CopiedNumbersJobService.class, 0));

        // Starts the push-token service with the instance-ID event action until the preferences
        // record the token as sent.
        if (!preferences.isGcmTokenSent()) {
            startService(new Intent(this, GsmInstanceIDListenerService.class).setAction("com.google.firebase.INSTANCE_ID_EVENT"));
        }

        // Only on Android 6.0 and up, where drawing over other apps needs a runtime grant, and
        // only if caller search is on and the user hasn't chosen never to be asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && preferences.isEnableCallSearching()
                && !preferences.isNeverAskOverlayPermission() && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(this, OverlayPermissionActivity.class));
        }

        if (preferences.isMustUpdate()) {
            // Added over the root with its own back-stack entry, so the screen below stays in
            // place.
            getSupportFragmentManager().beginTransaction().add(R.id.mainContent, UpdateAppFragment.newInstance(true))
                    .addToBackStack("UpdateApp").commitAllowingStateLoss();
        }
    }

    /**
     * Back online: the chat job resends the messages and statuses that failed.
     */
    @Override
    public void onStateChanged(boolean connected) {
        // Disconnects are ignored; only a reconnect schedules the chat sync.
        if (connected) {
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            dispatcher.mustSchedule(buildJob(dispatcher, SyncChatsJobService.class, Constraint.ON_ANY_NETWORK));
        }
    }

    private Job buildJob(FirebaseJobDispatcher dispatcher, Class<? extends JobService> service, int constraint) {
        // The tag is the service's simple class name, so the chat job scheduled here and the one
        // from startBackgroundWork share one tag.
        Job.Builder builder = dispatcher.newJobBuilder().setService(service).setTag(service.getSimpleName());
        // A constraint of 0 leaves the job unconstrained; for example, CopiedNumbersJobService
        // gets no network requirement.
        if (constraint != 0) {
            builder.setConstraints(constraint);
        }
        return builder.build();
    }

    /**
     * Opens the screen a notification or the caller details sheet asks for in the "forwardAction" extra.
     */
    private void handleForward(Intent intent) {
        // Needs only the auth token, not a stored user; without the extra or a token nothing
        // happens.
        String action = intent == null ? null : intent.getStringExtra("forwardAction");
        if (action == null || !AuthHelper.hasAuthToken(this)) {
            return;
        }
        // Removed so that handling this intent object again does not reopen the same screen.
        intent.removeExtra("forwardAction");
        // 0 when absent; LetMeKnow treats any value not above 0 as no user and opens the requests
        // list.
        long userId = intent.getLongExtra("userId", 0);
        // Actions not listed here are ignored.
        switch (action) {
            case "SearchContact":
                searchNumber(intent.getIntExtra("dialCode", 0), intent.getLongExtra("number", 0));
                break;
            case "UserProfile":
            case "UserJoined":
                // With a number extra the profile also gets the dial code and number; otherwise it
                // gets only the user id.
                push(intent.hasExtra("number")
                        ? ProfileFragment.newInstance(userId, intent.getIntExtra("dialCode", 0), intent.getLongExtra("number", 0))
                        : ProfileFragment.newInstance(userId), "Profile");
                break;
            case "LetMeKnow":
                if (userId > 0) {
                    push(ProfileFragment.newInstance(userId), "Profile");
                } else {
                    push(NotificationsFragment.newInstance(), "Requests");
                }
                break;
            case "ChatMessage":
            case "Chat":
                push(ChatFragment.newInstance(userId, intent.getStringExtra("name"), intent.getStringExtra("imageUrl")), "Chat");
                break;
            case "Chats":
                showRoot(new ChatsFragment(), "Chats");
                break;
            case "Requests":
                push(NotificationsFragment.newInstance(), "Requests");
                break;
            case "BlockList":
                push(BlockedContactsFragment.newInstance(), "BlockList");
                break;
            case "Message":
                DialogUtils.showMessage(this, intent.getStringExtra("title"), intent.getStringExtra("message"));
                break;
        }
    }

    /**
     * The call log looks the number up: a named match opens its profile, anything else the unknown-number screen.
     */
    private void searchNumber(int dialCode, long number) {
        // The dial code and national number are joined into one libphonenumber PhoneNumber; for
        // example, 44 and 2071234567 give country code 44 and national number 2071234567.
        FragmentManager manager = getSupportFragmentManager();
        // Runs pending transactions first, so a call log just committed (for example by initialize
        // in the same onCreate) can be found by its Main tag.
        manager.executePendingTransactions();
        Fragment callLog = manager.findFragmentByTag("Main");
        // If nothing, or anything other than a CallLogFragment, sits under Main, a new call log
        // becomes the root.
        if (!(callLog instanceof CallLogFragment)) {
            // Runs the new transaction at once, so the fragment is in the manager before it is
            // asked to search.
            showRoot(callLog = CallLogFragment.newInstance(), "Main");
            manager.executePendingTransactions();
        }
        ((CallLogFragment) callLog).onPhoneNumberSelected(new Phonenumber.PhoneNumber().setCountryCode(dialCode).setNationalNumber(number));
    }

    private void showRoot(Fragment fragment, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        // Pops the whole back stack, so no pushed screen stays below the new root.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commitAllowingStateLoss lets this run even after the state is saved, at the cost of the
        // change being lost if the activity is recreated.
        manager.beginTransaction().replace(R.id.mainContent, fragment, tag).commitAllowingStateLoss();
    }

    private void push(Fragment fragment, String name) {
        // Adds instead of replacing, so the screen below stays alive and back pops to it.
        getSupportFragmentManager().beginTransaction().add(R.id.mainContent, fragment).addToBackStack(name).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCalls:
                showRoot(CallLogFragment.newInstance(), "Main");
                break;
            case R.id.btnContacts:
                showRoot(ContactsFragment.newInstance(), null);
                break;
            case R.id.btnChats:
                showRoot(new ChatsFragment(), "Chats");
                break;
            case R.id.btnDialPad:
                push(SearchFragment.createWithDialPad(true), "Search");
                break;
            // Reached by the drawer header, the only other view wired to this listener.
            default:
                drawerLayout.closeDrawer(GravityCompat.START);
                push(EditProfileFragment.newInstance(), "EditProfile");
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_notifications:
                push(NotificationsFragment.newInstance(), "Requests");
                break;
            case R.id.nav_friends:
                push(FriendsFragment.newInstance(), "Friends");
                break;
            case R.id.nav_blocked:
                push(BlockedContactsFragment.newInstance(), "BlockList");
                break;
            case R.id.nav_go_pro:
                // Slides up on entry and back down when popped.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_up, 0, 0, R.anim.slide_up)
                        .add(R.id.mainContent, BuyProFragment.newInstance()).addToBackStack("BuyPro").commitAllowingStateLoss();
                break;
            case R.id.nav_settings:
                push(PreferencesFragment.newInstance(), "Preferences");
                break;
        }
        // True marks the item as handled.
        return true;
    }

    /**
     * Back closes the drawer, then asks the screen on top: a ScreenCallbacks screen returns false when it has
     * used the key itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
            Fragment top = getSupportFragmentManager().findFragmentById(R.id.mainContent);
            if (top instanceof ScreenCallbacks && !((ScreenCallbacks) top).onKey(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes with any of the upper 16 bits set are not forwarded; for example, 5 reaches the
        // top screen and 0x10005 does not.
        if (requestCode == REQUEST_CODE_CALL_PHONE) {
            new CallSmsHelper().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if ((requestCode & 0xffff0000) == 0) {
            // Screens that ask through the activity (the call log's delete) get the answer here.
            Fragment top = getSupportFragmentManager().findFragmentById(R.id.mainContent);
            if (top != null) {
                top.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public View getBottomControls() {
        return bottomControls;
    }

    public ViewGroup getNotificationsContainer() {
        return notificationsContainer;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Null while the service is not connected.
     */
    public IInAppBillingService getBillingService() {
        return billingService;
    }

    /**
     * The subscription ids asked of the billing service.
     */
    public Bundle getBillingArgs() {
        // Builds a fresh Bundle on each call, with the ids from R.array.subscription_ids under
        // ITEM_ID_LIST, in the form getSkuDetails takes for skusBundle.
        Bundle args = new Bundle();
        args.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.subscription_ids))));
        return args;
    }

    /**
     * True while the billing service reports a subscription that is paid for.
     */
    public boolean isEnabled() {
        // Starts false and reflects only the latest completed check.
        return subscriptionActive;
    }

    @Override
    public void onBroadcastReceived() {
        // Local copy, so a disconnect that nulls the field while the task waits doesn't change
        // which service is asked. When not connected, no check runs and the last value stays.
        final IInAppBillingService service = billingService;
        if (service == null) {
            return;
        }
        ContactUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // API version 3, subscriptions only, with a null token for the first page.
                    Bundle owned = service.getPurchases(3, getPackageName(), "subs", null);
                    ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Active needs response code 0 and at least one purchase; for example, code 0
                    // with an empty list gives false.
                    subscriptionActive = owned.getInt("RESPONSE_CODE") == 0 && purchases != null && !purchases.isEmpty();
                } catch (Exception e) {
                    // Any failure, including a null bundle, counts as no subscription.
                    subscriptionActive = false;
                }
            }
        });
    }

    public void updateProfileInfo() {
        UserProfile user = AuthHelper.getCurrentUser(this);
        // Without a stored user the header is left as it is.
        if (user == null) {
            return;
        }
        headerName.setText(user.name);
        // For example, dial code 44 and number 2071234567 show as +44 2071234567.
        headerNumber.setText("+" + user.dialCode + " " + user.number);
        headerPro.setVisibility(user.isPro ? View.VISIBLE : View.GONE);
        // A null image (a user without a photo) shows the placeholder.
        ImageLoader.with(this).load(user.image).placeholder(R.drawable.anonymous_with_shadow).into(headerImage);
    }

    /**
     * Shows how much of the profile is filled in: photo, e-mail, job, gender and birth date.
     */
    public void updateProfileProgress() {
        UserProfile user = AuthHelper.getCurrentUser(this);
        if (user == null) {
            return;
        }
        int filled = 0;
        // A gender of -1 counts as unset.
        for (boolean set : new boolean[]{user.image != null, user.email != null, user.job != null, user.gender != -1, user.birthdate != null}) {
            filled += set ? 1 : 0;
        }
        // Five fields at 20 each give 0 to 100; for example, photo and e-mail set with the rest
        // empty give 40.
        headerProgress.setProgress(filled * 20);
    }

    /**
     * Copies the drawable another view already shows, so the header changes without loading the
     * image again; nothing happens if either the activity or the source is missing.
     */
    public static void setProfileImage(ImageView source) {
        if (instance != null && source != null) {
            instance.headerImage.setImageDrawable(source.getDrawable());
        }
    }

    public static void updateChatBadge(int count) {
        if (instance == null) {
            return;
        }
        // Hidden for 0 or fewer; the text is set either way.
        instance.txtChatBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        instance.txtChatBadge.setText(String.valueOf(count));
    }
}
