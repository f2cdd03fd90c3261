/*
 * Drives MainActivity end to end against the backend: phone login from a built Account Kit result,
 * the create-profile form with gallery, crop and camera photos, the permission prompts, logout by
 * push, deactivation from About, and a refused sign-up. setUp grants phone, SMS, contacts and
 * storage read permissions and fixes the line number, SIM country and ANDROID_ID before each test.
 * The helpers play the system's part: answerPermissions answers the permission screen,
 * loginWithPhone returns a login result, and photo writes a PNG. idle and waitForStart run the
 * main looper, since posted work runs only when a test drives it.
 */
package com.dortazo.app.account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.DeviceMedia;
import com.dortazo.app.ImageCropperActivity;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.fragments.CallLogFragment;
import com.dortazo.app.fragments.CreateProfileFragment;
import com.dortazo.app.fragments.TutorialStartFragment;
import com.dortazo.app.gcm.GsmListenerService;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.exceptions.ServerException;
import com.dortazo.app.models.UserProfile;
import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final TestBackend backend = new TestBackend();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Granted up front so the flows reach the login; tests that check the prompts deny some of
        // these again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The saved profile takes its number from this line and its dial code from the SIM
        // country: "us" gives the dial code 1 asserted below.
        shadowOf(telephony).setLine1Number("2025550101");
        shadowOf(telephony).setSimCountryIso("us");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0de");
    }

    @Test
    public void signUpWithPhotoOpensTheHomeScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        loginWithPhone(activity, "phone-login:2025550101");

        Fragment create = createProfileForm(activity);

        create.getView().findViewById(R.id.imgUser).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 leads to a picker whose result carries the photo's Uri; item 1, used further
        // down, starts the camera with an EXTRA_OUTPUT file.
        shadowOf(chooser).clickOnItem(0);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        // The crop intent may appear only after more looper work, so waitForStart polls for it for
        // up to 5 seconds.
        Intent crop = waitForStart(activity);
        assertEquals(ImageCropperActivity.class.getName(), crop.getComponent().getClassName());
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop).setup().get();
        idle();
        cropper.findViewById(R.id.btnSave).performClick();
        // The cropper was built as its own activity, so its result is handed back to MainActivity
        // by hand.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // A cancelled camera keeps the cropped photo.
        DeviceMedia.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        create.getView().findViewById(R.id.imgUser).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        create.getView().findViewById(R.id.save_profile_in_create).performClick();
        // The home screen's CallLogFragment replaces the form only once the profile has been saved
        // on the backend.
        TestBackend.waitFor(() -> top(activity) instanceof CallLogFragment, 5000);

        UserProfile user = AuthHelper.getCurrentUser(activity);
        assertEquals("Ana Lopez", user.name);
        assertEquals(1, user.dialCode);
        assertEquals(2025550101L, user.number);
        assertNotNull(user.image);
        // Downloads the image from the url the backend returned; non-empty bytes show that the
        // cropped photo was uploaded despite the cancelled camera.
        assertTrue(new java.net.URL(user.image).openStream().readAllBytes().length > 0);

        // Logged out, the tutorial comes back with its slides; the next user has no photo and gets the placeholder.
        Robolectric.buildService(GsmListenerService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("command", "LOGOUT").putExtra("content", "{\"name\":\"Ana Lopez\"}")).create().startCommand(0, 1);
        TestBackend.waitFor(() -> top(activity) instanceof TutorialStartFragment, 5000);
        // A non-empty pager shows that the tutorial's slides were attached again after the logout.
        assertTrue(((ViewPager) top(activity).getView().findViewById(R.id.viewPager)).getChildCount() > 0);
        // A new line number makes the second sign-up a different user.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("2025550102");
        loginWithPhone(activity, "phone-login:2025550102");
        createProfileForm(activity).getView().findViewById(R.id.save_profile_in_create).performClick();
        TestBackend.waitFor(() -> top(activity) instanceof CallLogFragment, 5000);
        View header = ((NavigationView) activity.findViewById(R.id.navigation)).getHeaderView(0);
        // getCreatedFromResId names the resource the header drawable came from, here the anonymous
        // placeholder.
        assertEquals(R.drawable.anonymous_with_shadow,
                shadowOf(((ImageView) header.findViewById(R.id.imgHeaderUser)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cameraPhotoTakenWhileTheFormIsRecreatedGoesToTheCropper() throws Exception {
        DeviceMedia.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        loginWithPhone(controller.get(), "phone-login:2025550101");
        createProfileForm(controller.get()).getView().findViewById(R.id.imgUser).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Writes the photo into the file named by the camera intent's EXTRA_OUTPUT, where a camera
        // app would save it.
        Files.copy(photo().toPath(), new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // recreate destroys and rebuilds the activity, so the result below reaches a new instance
        // that must still know the request code and the output file.
        MainActivity activity = controller.recreate().get();
        // The data is null, so the photo can be found only through the saved output path.
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(ImageCropperActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
    }

    @Test
    public void startAsksForThePhonePermissionsBeforeTheLogin() throws Exception {
        // With both denied, the start button must ask for them before any login starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        top(activity).getView().findViewById(R.id.btnStart).performClick();
        // A refusal leaves the tutorial on top and starts no login.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(top(activity) instanceof TutorialStartFragment);

        top(activity).getView().findViewById(R.id.btnStart).performClick();
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                answerPermissions(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)[0]);
        assertEquals(Manifest.permission.RECEIVE_SMS, answerPermissions(activity, PackageManager.PERMISSION_GRANTED)[0]);
        assertEquals(AccountKitActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void logoutPushReturnsToTheTutorialWithTheNotice() throws Exception {
        // The login is stored before the activity is built, so it opens straight on the call log.
        TestBackend.logIn("2025550101", "Ana Lopez");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(top(activity) instanceof CallLogFragment);

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("command", "LOGOUT").putExtra("content", "{\"name\":\"Ana Lopez\"}");
        // startCommand delivers the push to the messaging service the way a message from FCM
        // arrives.
        Robolectric.buildService(GsmListenerService.class, push).create().startCommand(0, 1);
        TestBackend.waitFor(() -> top(activity) instanceof TutorialStartFragment, 5000);
        assertNull(new AppPreferences(activity).getToken());
        assertEquals(activity.getString(R.string.loggedOutDifferentDevice),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deactivateFromAboutDeletesTheAccount() throws Exception {
        String token = TestBackend.logIn("2025550101", "Ana Lopez").token;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        top(activity).getView().findViewById(R.id.prefrences_about_linear_layout).performClick();
        idle();
        // Each click opens the next screen (About, then the deactivation card, then the confirm
        // button), and idle puts it on top before its view is looked up.
        top(activity).getView().findViewById(R.id.deactivation_card_view).performClick();
        idle();
        top(activity).getView().findViewById(R.id.deactivation_ok).performClick();
        TestBackend.waitFor(() -> top(activity) instanceof TutorialStartFragment, 5000);

        assertNull(new AppPreferences(activity).getToken());
        // Any call with the old token must now throw ServerException, which shows the account was
        // deleted on the backend.
        try {
            RetrofitClient.createService(activity, ApiService.class, token).getFriends().execute();
            fail("the stand-in still knows the token");
        } catch (ServerException expected) {
        }
    }

    @Test
    public void refusedOrUnpermittedSignUpStaysOnTheForm() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // An empty phone-login token: the stand-in refuses it (HTTP 401) as the backend does a token it can't verify.
        loginWithPhone(activity, "");
        Fragment create = createProfileForm(activity);

        create.getView().findViewById(R.id.save_profile_in_create).performClick();
        // Saving first asks for READ_CONTACTS, and a refusal shows the permission-required dialog
        // instead of sending the form.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permissionRequiredForTheAppToFunc),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        create.getView().findViewById(R.id.save_profile_in_create).performClick();
        // With the permission granted, the refused token makes the save fail: the form stays, a
        // snackbar shows the error and no token is stored.
        TestBackend.waitFor(() -> snackbarText(activity) != null, 5000);
        assertEquals(activity.getString(R.string.errorSavingProfile), snackbarText(activity));
        assertTrue(top(activity) instanceof CreateProfileFragment);
        assertNull(new AppPreferences(activity).getToken());
    }

    /**
     * Answers the permission request the activity started, as the system's permission screen does.
     */
    private static String[] answerPermissions(Activity activity, int... answers) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Answers past the end repeat the last one: three names with answers (granted, denied)
            // give granted, denied, denied.
            results[i] = answers[Math.min(i, answers.length - 1)];
            if (results[i] == PackageManager.PERMISSION_GRANTED)
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
        }
        // The answer goes back under the extra keys the platform's permission screen uses, as the
        // result of the request's own intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return names;
    }

    private static void loginWithPhone(MainActivity activity, String token) throws Exception {
        top(activity).getView().findViewById(R.id.btnStart).performClick();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Account Kit's result implementation is built by reflection; the token string becomes the
        // access token the app sends to the backend.
        Constructor<?> result = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getConstructor(
                AccessToken.class, String.class, String.class, long.class, AccountKitError.class, boolean.class);
        result.setAccessible(true);
        AccessToken accessToken = new AccessToken(token, "account", "app", 0, new Date());
        Intent data = new Intent().putExtra(AccountKitLoginResult.RESULT_KEY,
                (Parcelable) result.newInstance(accessToken, null, null, 0L, null, false));
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, data);
        idle();
    }

    private static Fragment createProfileForm(MainActivity activity) {
        Fragment create = top(activity);
        // Fails at once when the login did not lead to the create-profile form.
        assertTrue(create instanceof CreateProfileFragment);
        ((EditText) create.getView().findViewById(R.id.txtNameFirst)).setText("Ana");
        ((EditText) create.getView().findViewById(R.id.txtNamelast)).setText("Lopez");
        return create;
    }

    private static String snackbarText(Activity activity) {
        // Null while no snackbar is shown, which lets waitFor poll until one appears.
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    private static File photo() throws Exception {
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        // Every call writes a new 640 by 642 solid-color PNG into a temp file in the cache
        // directory.
        Bitmap bitmap = Bitmap.createBitmap(640, 642, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Intent waitForStart(Activity activity) throws InterruptedException {
        // Polls for up to 5 seconds and returns null if nothing was started in that time.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Peeking first means the intent is taken off the queue only once it is there.
            if (shadowOf(activity).peekNextStartedActivityForResult() != null)
                return shadowOf(activity).getNextStartedActivityForResult().intent;
            Thread.sleep(10);
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
