/*
 * Drives the profile editor of the main activity end to end under Robolectric, against the backend
 * held by the test rule. Each test logs in, opens the editor from the drawer header, then fills
 * fields or supplies a photo through the gallery, camera or Facebook flow, and presses the save
 * menu item. A photo flow is simulated in steps: capture the started-for-result intent, write a
 * generated JPEG where the app will read it, and feed the result back. Then the cropper activity
 * is built from the crop intent and its result is relayed back. The helpers top, text,
 * waitForStart and idle all read the activity field, so they only work once setUp has assigned it.
 */
package com.dortazo.app.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.ImageView;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dortazo.app.DeviceMedia;
import com.dortazo.app.ImageCropperActivity;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.TestBackend;
import com.dortazo.app.fragments.EditProfileFragment;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.models.UserProfile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    /**
     * Holds the server for each test; its server field is used directly to register Facebook
     * accounts and to check what was saved or acknowledged.
     */
    @Rule
    public final TestBackend backend = new TestBackend();
    /**
     * Built in setUp and shared by every helper that looks up fragments, views or started intents.
     */
    private MainActivity activity;

    /**
     * The order matters: log in first so the activity starts signed in, then build it, then open
     * the editor.
     */
    @Before
    public void setUp() throws Exception {
        TestBackend.logIn("2025550101", "Ana Lopez");
        // Granted before the activity exists, so the gallery path can read the picked file without
        // stopping for a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-looper work so the drawer header and first fragment exist before the
        // click.
        idle();
        ((NavigationView) activity.findViewById(R.id.navigation)).getHeaderView(0).performClick();
        idle();
        // Every test below assumes the editor fragment is on top; this fails early if the header
        // click went elsewhere.
        assertTrue(top() instanceof EditProfileFragment);
        // Consumes every queued started-for-result intent, so later
        // getNextStartedActivityForResult calls only see intents the test itself triggers.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // The overlay permission screen that a signed-in start opens.
        }
    }

    @Test
    public void savedProfileReachesTheStandInAndTheDrawer() throws Exception {
        text(R.id.txtName).setText("Ana Maria Lopez");
        text(R.id.txtJobTitle).setText("Pilot");
        text(R.id.txtEmail).setText("ana@example.com");
        ((RadioButton) top().getView().findViewById(R.id.rbFemale)).setChecked(true);

        // Tapping the photo opens a chooser dialog; in these tests item 0 starts the gallery pick
        // and item 1 starts the camera.
        top().getView().findViewById(R.id.imgProfile).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Written to the cache directory, which is a normal directory in this test, unlike the
        // third test.
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        writePhoto(photo);
        // Returning a file Uri as the picked image makes the app start the cropper, but not
        // synchronously, hence waitForStart.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = waitForStart();
        // The cropper is built from the app's own crop intent so it sees the same extras; its
        // result code and intent are handed back to the main activity as if it had finished.
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop).setup().get();
        idle();
        cropper.findViewById(R.id.btnSave).performClick();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // Saving is asynchronous; the editor leaving the top of the fragment stack is the signal
        // that the save completed.
        shadowOf(activity).clickMenuItem(R.id.menu_edit_profile_save);
        TestBackend.waitFor(() -> !(top() instanceof EditProfileFragment), 5000);

        // A fresh API client with the stored auth token reads the profile back, so the assertions
        // check what reached the server rather than local state.
        UserProfile saved = RetrofitClient.createService(activity, ApiService.class, AuthHelper.getAuthToken(activity))
                .getUser(AuthHelper.getCurrentUser(activity).id, 0, 0).execute().body().Data.user;
        assertEquals("Ana Maria Lopez", saved.name);
        assertEquals("Pilot", saved.job);
        assertEquals("ana@example.com", saved.email);
        // The server stores 1 for gender after rbFemale was checked.
        assertEquals(1, saved.gender);
        assertNotNull(saved.image);
        // The drawer header must reflect the saved profile without reopening the screen.
        View header = ((NavigationView) activity.findViewById(R.id.navigation)).getHeaderView(0);
        assertEquals("Ana Maria Lopez", ((TextView) header.findViewById(R.id.txtHeaderName)).getText().toString());
        assertEquals(80, ((ProgressBar) header.findViewById(R.id.profileProgress)).getProgress());
        ImageView headerPhoto = (ImageView) header.findViewById(R.id.imgHeaderUser);
        // The header photo loads asynchronously; waiting until its drawable is a bitmap not
        // created from the anonymous placeholder resource proves the saved image was loaded.
        TestBackend.waitFor(() -> headerPhoto.getDrawable() instanceof BitmapDrawable
                && shadowOf(headerPhoto.getDrawable()).getCreatedFromResId() != R.drawable.anonymous_with_shadow, 5000);
    }

    @Test
    public void cameraPhotoIsCroppedAndACancelledPickKeepsIt() throws Exception {
        DeviceMedia.install();
        // The camera path writes its capture to external storage, so write permission is granted
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        top().getView().findViewById(R.id.imgProfile).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera intent names its output file in EXTRA_OUTPUT; writing the JPEG to that path
        // does what a camera app would do.
        writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // Camera apps given an output file mostly return no intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = waitForStart();
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop).setup().get();
        idle();
        cropper.findViewById(R.id.btnSave).performClick();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // A second gallery pick that is cancelled must not clear the photo already cropped from
        // the camera.
        top().getView().findViewById(R.id.imgProfile).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).clickMenuItem(R.id.menu_edit_profile_save);
        TestBackend.waitFor(() -> !(top() instanceof EditProfileFragment), 5000);
        // A non-null image after save shows the cancelled pick left the earlier photo in place.
        assertNotNull(AuthHelper.getCurrentUser(activity).image);
    }

    @Test
    public void photoPickedWhenItsCopyCannotBeWrittenStaysInTheGallery() throws Exception {
        // Placed in the files directory so it survives the cache wipe below.
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        writePhoto(photo);
        File cache = activity.getCacheDir();
        // Sorting paths in reverse order puts children before their parents, so every file is
        // deleted before its directory and the root goes last. A plain file then takes the cache
        // directory's name, so any copy into the cache fails.
        Files.walk(cache.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        assertTrue(cache.createNewFile());

        top().getView().findViewById(R.id.imgProfile).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // When the copy cannot be written, the crop intent carries the original gallery path under
        // selectedImagePath.
        assertEquals(photo.getPath(), waitForStart().getStringExtra("selectedImagePath"));
        shadowOf(activity).clickMenuItem(R.id.menu_edit_profile_save);
        TestBackend.waitFor(() -> !(top() instanceof EditProfileFragment), 5000);
        assertNotNull(AuthHelper.getCurrentUser(activity).image);
        // The gallery file itself must not be moved or deleted by the failed copy.
        assertTrue(photo.exists());
    }

    @Test
    public void invalidEmailIsRefused() throws Exception {
        // Lacks a domain after the at sign, so validation rejects it.
        text(R.id.txtEmail).setText("ana@");
        shadowOf(activity).clickMenuItem(R.id.menu_edit_profile_save);
        // Lets validation and the notice it adds run on the main looper.
        idle();

        assertTrue(top() instanceof EditProfileFragment);
        ViewGroup notices = activity.getNotificationsContainer();
        // Exactly one notice is added; repeated or chained errors would raise the count.
        assertEquals(1, notices.getChildCount());
        assertTrue(shownText(notices.getChildAt(0)).contains("Invalid email"));
        // The signed-in user started with no email, so null shows the refused value was never
        // stored.
        assertNull(AuthHelper.getCurrentUser(activity).email);
    }

    @Test
    public void facebookImportFillsTheFieldsAndLoadsThePhoto() throws Exception {
        // The account fields the import reads; gender and birthday are given in Facebook's text
        // formats and checked below in the app's forms.
        Map<String, Object> account = new HashMap<>();
        account.put("id", "10001");
        account.put("name", "Ana Garcia");
        account.put("email", "ana.garcia@example.com");
        account.put("gender", "female");
        account.put("birthday", "03/15/1985");
        backend.server.addFacebookAccount("fb-token", account, photoBytes());
        // Graph API calls go to the rule's server, so the import reads the account registered
        // above.
        backend.routeGraphToTheStandIn();

        top().getView().findViewById(R.id.btnConnectToFacebook).performClick();
        // The Facebook login activity's intent carries the login request parcelable that the
        // result must be built from.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token built by hand stands for a completed login, with the permissions the import asks
        // for.
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "10001",
                Arrays.asList("public_profile", "email", "user_friends"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // The result factory is not public, so it is reached by reflection and invoked statically
        // with a null receiver.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Bundle extras = new Bundle();
        // Packed under the key the login fragment reads, so receiveResult looks like a normal
        // Facebook login return.
        extras.putParcelable("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtras(extras));

        // The import runs asynchronously; the name field changing is the first sign it finished.
        TestBackend.waitFor(() -> text(R.id.txtName).getText().toString().equals("Ana Garcia"), 5000);
        assertEquals("ana.garcia@example.com", text(R.id.txtEmail).getText().toString());
        // The import must also persist the access token in the app's shared preferences.
        assertEquals("fb-token", activity.getSharedPreferences("com.dortazo.preferences", Context.MODE_PRIVATE)
                .getString("facebook_access_token", null));
        assertTrue(((RadioButton) top().getView().findViewById(R.id.rbFemale)).isChecked());
        // The month/day/year birthday must appear on the button as day, month name and year.
        assertEquals("15, March 1985", text(R.id.btnBirthdate).getText().toString());
        ImageView photo = (ImageView) top().getView().findViewById(R.id.imgProfile);
        TestBackend.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.anonymous_with_shadow, 5000);
    }

    /**
     * Collects visible text recursively: a TextView gives its own text, a ViewGroup joins its
     * children's text with a newline after each, and any other view gives an empty string. The
     * notice check then works whatever layout wraps the message.
     */
    private static String shownText(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(shownText(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return text.toString();
    }

    /**
     * Throws ClassCastException if the id is not an EditText, and NullPointerException if no
     * fragment is on top.
     */
    private EditText text(int id) {
        return (EditText) top().getView().findViewById(id);
    }

    /**
     * Returns null when the main content container holds no fragment.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /**
     * Try-with-resources closes the stream even when the write fails, so a half-written file is
     * never left open.
     */
    private static void writePhoto(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photoBytes());
        }
    }

    /**
     * Encodes a new 640 by 642 ARGB bitmap as JPEG at quality 90, so every caller gets a real
     * decodable image of the same size.
     */
    private static byte[] photoBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 642, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Polls for up to 5000 ms, idling the looper between sleeps, because the crop start can follow
     * background work. peek does not consume the intent; after a timeout getNext returns null and
     * reading intent throws NullPointerException.
     */
    private Intent waitForStart() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(activity).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
