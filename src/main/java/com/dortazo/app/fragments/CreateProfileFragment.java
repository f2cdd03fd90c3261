/*
 * Lets a user set a first name, last name and optional photo, then creates the account on the
 * server. Once the view exists it reads the auth headers from its arguments and fetches the
 * current account info, which fills the name fields and loads the profile image. A photo comes
 * from the gallery or the camera. It is decoded off the main thread into a cache JPEG and then
 * passed through the cropper, and imagePath names the file that saveProfile will upload. Saving
 * needs phone-state and contacts permissions. It stores the returned token and user data in
 * AppPreferences and reinitializes MainActivity once the fragment is resumed.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.dortazo.app.ImageCropperActivity;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.BlurTransformation;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DeviceInfo;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.helpers.PathUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.http.models.response.EditUserResponse;
import com.dortazo.app.models.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateProfileFragment extends BaseFragment {

    ImageView uploadImageView;
    EditText firstNameField;
    EditText lastNameField;
    ProgressBar progressBar;
    Button saveButton;
    ImageView userImageView;
    private ImageView backgroundImageView;
    private View colorOverlay;
    /**
     * Target file the camera writes to. It is set by openCamera and read when request code 2
     * returns.
     */
    public File imageFile;
    /**
     * Local file that saveProfile uploads. It moves from the picked source to the cache JPEG and
     * then to the cropped file. Null or empty means no image, which also hides the remove option
     * in the picker dialog.
     */
    public String imagePath;
    /**
     * Path the cropper returned in its selectedCropImagePath extra. It is copied into imagePath
     * only when non-empty.
     */
    public String croppedImagePath;
    /**
     * Headers passed in through newInstance and read by loadAuthHeaders. They are sent with both
     * the account-info request and the create-profile request.
     */
    HashMap<String, String> authHeaders;
    /**
     * True from the start of decoding until its result is applied. saveProfile refuses to run
     * meanwhile, so the upload does not start while imagePath is still about to change.
     */
    boolean uploadingImage = false;
    /**
     * Dialog shown by saveProfile, kept as a field so onStop can close it.
     */
    ProgressDialog progressDialog;
    PausableHandler handler;

    /**
     * The headers go into the arguments bundle as a Serializable so they survive fragment
     * recreation. loadAuthHeaders reads them back under the same key.
     */
    public static Fragment newInstance(HashMap<String, String> authHeaders) {
        Fragment fragment = new CreateProfileFragment();
        Bundle args = new Bundle();

        args.putSerializable("authHeaders", authHeaders);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the current thread's looper. It is paused in onPause and resumed in onResume,
        // so anything queued with postWhenResumed waits until the fragment is in the foreground
        // again. It is also handed to RetrofitClient.createService.
        handler = new PausableHandler(Looper.myLooper());
        // The camera's target file is kept across a recreation while the camera app is in front.
        if (savedInstanceState != null)
            imageFile = (File) savedInstanceState.getSerializable("imageFile");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("imageFile", imageFile);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(
                R.layout.fragment_createprofile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters here. Views must be bound before loadUserInfo can fill them, and
        // authHeaders must be loaded before loadUserInfo builds its service.
        bindViews();
        loadAuthHeaders();
        loadUserInfo();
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
    public void onStop() {
        super.onStop();
        // Only the saveProfile dialog is closed here. The dialog in loadUserInfo is a local and is
        // closed only by its own callbacks.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button pops this fragment off the back stack. Any other item returns false so the
        // activity can handle it.
        if (id == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Request codes: 1 is the gallery, 2 is the camera, and 3 is the cropper. A gallery or camera
     * result that is not cancelled is decoded, re-encoded to a cache file and then sent to the cropper. The cropper's
     * result replaces imagePath.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            // The cropper signals success with result code 1 rather than Activity.RESULT_OK. A
            // cancelled crop therefore leaves imagePath on the uncropped cache file.
            if (resultCode == 1) {
                if (data != null) {
                    croppedImagePath = data.getStringExtra("selectedCropImagePath");

                    if (croppedImagePath != null && croppedImagePath.length() > 0)
                    {
                        //Load bitmap and apply to imageview
                        Bitmap bitmap = BitmapFactory.decodeFile(croppedImagePath);
                        userImageView.setImageBitmap(bitmap);

                        // The file behind the previous imagePath is deleted once the cropped file
                        // takes its place, so the temporary JPEG written during decoding does not
                        // stay in the cache dir. A source file left there by a failed copy lies
                        // outside the cache dir and is the user's, so it stays.
                        if (imagePath != null && imagePath.length() > 0) {
                            File oldImageFile = new File(imagePath);
                            if (oldImageFile.exists() && getActivity().getCacheDir().equals(oldImageFile.getParentFile()))
                                oldImageFile.delete();
                        }
                        imagePath = croppedImagePath;
                    }
                }
            }
        }
        else if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK)
        {
            Uri selectedImage;
            // The gallery returns a content Uri that PathUtils turns into a file path. The camera
            // result carries no usable data, so its path comes from imageFile instead.
            if (requestCode == 1 && data != null) {
                selectedImage = data.getData();
                imagePath = PathUtils.getPath(getContext(), selectedImage);
            }
            else if (requestCode == 2){
                // imageFile was set by openCamera just before the camera was launched, and
                // onSaveInstanceState keeps it if the fragment was recreated meanwhile.
                imagePath = imageFile.getPath();
                selectedImage = Uri.parse(imagePath);
            }

            // A null path, such as a Uri that PathUtils could not resolve, or a view not yet
            // bound, skips decoding and cropping entirely.
            if (imagePath != null && userImageView != null)
            {
                // Decoding runs on a background thread, while onPreExecute and onPostExecute run
                // on the main thread. The progress bar and the uploadingImage flag are therefore
                // only changed there.
                AsyncTask task = new AsyncTask() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        uploadingImage = true;
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {

                        return decodeProfileImage((Void[]) params);
                    }

                    // Decodes a reduced bitmap with 600 by 600 as the requested size and writes it
                    // as a JPEG at quality 70 to a new temp file in the cache dir. It then points
                    // imagePath at that file. If decoding gives null or writing throws, imagePath
                    // keeps the source path, and the cropper gets the source instead.
                    protected Bitmap decodeProfileImage(Void... voids) {
                        //Load bitmap and apply to imageview
                        Bitmap bitmap = ContactUtils.decodeSampledBitmap(imagePath, 600, 600);
                        if (bitmap != null) {
                            File dir = getActivity().getCacheDir();
                            OutputStream output;
                            try {
                                // createTempFile puts a unique number between prefix and suffix,
                                // giving a name like profile<number>tmp. Each pick therefore gets
                                // its own file rather than overwriting the last one.
                                File image = File.createTempFile( "profile", "tmp", dir );
                                output = new FileOutputStream( image );

                                //Compress to store
                                bitmap.compress( Bitmap.CompressFormat.JPEG, 70, output );
                                output.close();
                                imagePath = image.getAbsolutePath();


                            }
                            catch (IOException ex)
                            {}

                        }

                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        applyDecodedImage((Bitmap) o);

                    }

                    // Runs on the main thread with the decoded bitmap, which may be null. The
                    // preview is shown right away. The cropper is then started with request code
                    // 3, but only while the fragment is still attached; if it is detached, the
                    // flow stops here.
                    protected void applyDecodedImage(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        uploadingImage = false;
                        progressBar.setVisibility(View.GONE);
                        if (bitmap != null && userImageView != null) {
                            userImageView.setImageBitmap(bitmap);
                        }

                        if (getActivity() != null) {
                            Intent cropIntent = new Intent(getActivity(), ImageCropperActivity.class);
                            cropIntent.putExtra("selectedImagePath", imagePath);
                            startActivityForResult(cropIntent, 3);
                        }
                    }
                };
                task.execute(new Void[0]);
            }


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Code 100 asks for two permissions at once, so both entries in grantResults must be
            // granted. An empty array, as after an interrupted request, counts as denied.
            boolean phoneStatePermissionGranted =
                    grantResults.length > 1 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[1] == PackageManager.PERMISSION_GRANTED;

            if (phoneStatePermissionGranted)
                saveProfile();
            else {
                DialogUtils.showMessage(getActivity(), null, getString(R.string.permissionRequiredForTheAppToFunc));
            }
        }
        else if (requestCode == 600 )
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
            else {
                DialogUtils.showMessage(getActivity(), null, getString(R.string.readFromGalleryPhotoPermissionRequired));
            }
        }
        else if (requestCode == 601 )
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
            else {
                DialogUtils.showMessage(getActivity(), null, getString(R.string.takingCameraPhotoPermissionRequired));
            }
        }
    }

    private void bindViews() {
        uploadImageView = (ImageView) getView().findViewById(R.id.btnUploadImage);
        firstNameField = (EditText) getView().findViewById(R.id.txtNameFirst);
        lastNameField = (EditText) getView().findViewById(R.id.txtNamelast);
        this.colorOverlay = getView().findViewById(R.id.colorOverlay);
        this.backgroundImageView = (ImageView) getView().findViewById(R.id.imageBackgraound);
        saveButton = (Button) getView().findViewById(R.id.save_profile_in_create);
        userImageView = (ImageView) getView().findViewById(R.id.imgUser);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress);

        // Both the upload icon and the user image open the same picker dialog.
        uploadImageView.setOnClickListener(pickImageClickListener);
        userImageView.setOnClickListener(pickImageClickListener);
        saveButton.setOnClickListener(saveClickListener);

        // Posted so it runs after the current message, once the view is attached, and asks for a
        // fresh layout of the upload icon.
        uploadImageView.post(new Runnable() {
            @Override
            public void run() {
                uploadImageView.requestLayout();
            }
        });
    }

    private void loadAuthHeaders() {
        // Unchecked cast of what newInstance stored under the same key.
        authHeaders = (HashMap<String, String>) getArguments().getSerializable("authHeaders");
    }

    /**
     * Splits the stored name on single spaces. With more than one part, the first fills the first
     * name and the last fills the last name, dropping any middle parts, so "A B C" gives A and C.
     * A single part fills only the first name. The image is loaded only when its URL is non-empty.
     */
    private void applyUser(UserProfile user) {
        String[] fullName = user.name != null ? user.name.split(" ") : new String[0];
        try
        {
            if (user.name != null) {
                if (fullName.length > 1) {

                    if (user.name != null)
                    {
                        firstNameField.setText(fullName[0]);
                        lastNameField.setText(fullName[fullName.length - 1]);
                    }
                } else if (fullName.length == 1 && user.name != null)
                {
                    firstNameField.setText(fullName[0]);
                }
            }
        }
        catch (Exception ex)
        {}

        if (user.image != null && !user.image.equals("")) {
            loadProfileImage(user.image);
        }
    }

    /**
     * Loads the user profile image and sets it as the background image.
     * Applies blur transformation on the image.
     * @param imageUrl The url of the image to be loaded and applied
     */
    private void loadProfileImage(String imageUrl) {
        //Set background image
        BlurTransformation transformation = new BlurTransformation(getContext());


        // Two separate loads of the same URL. This one is blurred into the background with fade
        // animations, and the second fills the user image with a placeholder.
        ImageLoader.with(this)
                .load(imageUrl)
                .transform(transformation)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        //Hiding background image
                        ObjectAnimator backgroundFadeOut = ObjectAnimator.ofFloat(backgroundImageView, "alpha", 1, 0);
                        backgroundFadeOut.setDuration(1000);
                        backgroundFadeOut.start();

                        // Returning false lets the loader still apply its own failure handling to
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        //Showing overlay color
                        ObjectAnimator backgroundFadeIn = ObjectAnimator.ofFloat(backgroundImageView, "alpha", 0, .5f);
                        backgroundFadeIn.setDuration(500);
                        backgroundFadeIn.start();

                        ObjectAnimator overlayFadeIn = ObjectAnimator.ofFloat(colorOverlay, "alpha", 0, .5f);
                        overlayFadeIn.setDuration(500);
                        overlayFadeIn.start();


                        return false;
                    }
                })
                .into(backgroundImageView);

        // The same drawable serves as placeholder while loading and as the error image, so a
        // failed load shows the anonymous picture.
        ImageLoader.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.anonymous_with_shadow)
                .error(R.drawable.anonymous_with_shadow).into(userImageView);
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it starts the request with
     * code 600 and returns false, so the caller does nothing now and onRequestPermissionsResult
     * opens the gallery on a grant.
     */
    private boolean requestReadStoragePermission()
    {
        boolean permissionGranted =
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted)
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 600);

        return permissionGranted;
    }

    /**
     * Same pattern for the camera with code 601. openCamera writes into external storage, which is
     * why write permission gates it.
     */
    private boolean requestWriteStoragePermission()
    {
        boolean permissionGranted =
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted)
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 601);

        return permissionGranted;
    }
    private void openGallery()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.chooseProfileImage)), 1);
    }
    private void openCamera()
    {
        // The file is named from the current time with this pattern plus .jpg and placed in the
        // external storage root. Its Uri goes in EXTRA_OUTPUT so the camera writes the full image
        // there instead of returning a thumbnail.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss", Locale.ENGLISH).format(new Date());
        imageFile = new File(Environment.getExternalStorageDirectory(), timeStamp + ".jpg");
        Uri selectedImage = Uri.fromFile(imageFile);
        Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImage);
        startActivityForResult(camIntent, 2);
    }

    /**
     * Builds the picker dialog on each click, so the remove option appears only while imagePath is
     * non-empty.
     */
    View.OnClickListener pickImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Prompt user for picture selection options
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.chooseProfileImage));

            //Show delete button if image exists
            if (imagePath != null && imagePath.length() > 0)
            {
                String[] options = {
                        getString(R.string.chooseExisting),
                        getString(R.string.takePhoto),
                        getString(R.string.removeImage),
                        getString(R.string.cancel)};
                // Item order here must match the case indexes in chooseOptionsWithRemoveListener:
                // 0 gallery, 1 camera, 2 remove, 3 cancel.
                builder.setItems(options,
                        chooseOptionsWithRemoveListener);
            }
            else
            {
                String[] options = {
                        getString(R.string.chooseExisting),
                        getString(R.string.takePhoto),
                        getString(R.string.cancel) };
                // Without an image the list has three items, so cancel is index 2 in
                // chooseOptionsListener.
                builder.setItems(options,
                        chooseOptionsListener);
            }

            builder.create().show();
        }
    };

    DialogInterface.OnClickListener chooseOptionsWithRemoveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Gallery or camera opens at once only if the permission is already held.
                // Otherwise the permission result callback opens it later.
                case 0:
                    //Choose gallery
                    if (requestReadStoragePermission())
                        openGallery();
                    break;

                case 1:
                    //Choose camera
                    if (requestWriteStoragePermission())
                        openCamera();
                    break;

                case 2:

                    //Remove image
                    imagePath = null;
                    userImageView.setImageResource(R.drawable.anonymous_with_shadow);
                    dialog.dismiss();
                    break;

                case 3:
                    //Cancel
                    dialog.dismiss();
                    break;
            }
        }
    };

    DialogInterface.OnClickListener chooseOptionsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    //Choose gallery
                    if (requestReadStoragePermission())
                        openGallery();
                    break;

                case 1:
                    //Choose camera
                    if (requestWriteStoragePermission())
                        openCamera();
                    break;

                case 2:
                    //Cancel
                    dialog.dismiss();
                    break;
            }
        }
    };

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveProfile();
        }
    };

    /**
     * Fetches the current account info with the auth headers but no token. The local progress
     * dialog is closed on success and on failure. Only a successful HTTP response with status OK
     * and a user fills the form; every other outcome leaves the fields as they are without a
     * message.
     */
    private void loadUserInfo() {
        AppPreferences appPreferences = new AppPreferences(getActivity());

        ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, null, authHeaders, handler);

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.gettingUserInformation));

        apiService.getAccountKitInfo().enqueue(new Callback<ApiResponse<EditUserResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<EditUserResponse>> call, Response<ApiResponse<EditUserResponse>> response) {

                progressDialog.dismiss();
                if (response != null && response.isSuccessful()) {

                    if (response.body() != null && response.body().Data != null) {
                        EditUserResponse result = response.body().Data;
                        if (result.statusCode == BaseResponse.STATUS_CODE_OK && result.user != null) {
                            applyUser(result.user);
                        }
                    }

                }

            }

            @Override
            public void onFailure(Call<ApiResponse<EditUserResponse>> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Both phone-state and contacts permissions must already be held. Otherwise the else branch
     * asks for them with code 100, and onRequestPermissionsResult calls this method again on a
     * grant.
     */
    private void saveProfile() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED) {

            //Check that first and last name are not empty
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();

            // Both names are required and report the same message.
            if (firstName == null || firstName.equals("")) {
                Snackbar.make(getView(), getString(R.string.enterYourName), Snackbar.LENGTH_SHORT).show();
                return;
            }

            if (lastName == null || lastName.equals("")) {
                Snackbar.make(getView(), getString(R.string.enterYourName), Snackbar.LENGTH_SHORT).show();
                return;
            }

            // Saving waits while a picked image is still being decoded, because imagePath may
            // still change to the cache file.
            if (uploadingImage) {
                Snackbar.make(getView(), getString(R.string.waitWhileUploadingYourImage), Snackbar.LENGTH_SHORT).show();
                return;
            }

            AppPreferences appPreferences = new AppPreferences(getActivity());
            DeviceInfo deviceInfo = new DeviceInfo(getActivity());

            final Gson gson = new Gson();
            String authToken = appPreferences.getToken();

            // Unlike loadUserInfo, this service carries the stored token as well as the auth
            // headers.
            ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, authToken, authHeaders, handler);

            RequestBody mRequestImage = null;
            // The image part is built only when a local file is set; with no image it stays null.
            if (imagePath != null && imagePath.length() > 0) {
                mRequestImage = RequestBody.create(MediaType.parse("image/*"), new File(imagePath));
            }

            RequestBody mRequestDeviceId = RequestBody.create(MediaType.parse("text/plain"), deviceInfo.deviceId);
            // A missing SIM serial, line number or country ISO is sent as an empty string rather
            // than null.
            RequestBody mRequestHash = RequestBody.create(MediaType.parse("text/plain"), deviceInfo.simSerial != null ? deviceInfo.simSerial : "");
            RequestBody mRequestNumber = RequestBody.create(MediaType.parse("text/plain"), deviceInfo.line1Number != null ? deviceInfo.line1Number : "");
            RequestBody mCountryCode = RequestBody.create(MediaType.parse("text/plain"), deviceInfo.simCountryIso != null ? deviceInfo.simCountryIso : "");
            RequestBody mRequestUser = null;

            // By this point both names have passed the empty checks, so the user part is always
            // the two joined by one space; for example, A and C give "A C".
            if (firstName != null && firstName.length() > 0) {
                mRequestUser = RequestBody.create(MediaType.parse("text/plain"), firstName);

                if (lastName != null && lastName.length() > 0) {
                    mRequestUser = RequestBody.create(MediaType.parse("text/plain"), firstName + " " + lastName);
                }
            }

            progressDialog = new ProgressDialog(getActivity());
            // Not cancelable, so the user cannot dismiss it and act while the request is in
            // flight.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.creatingProfile));
            progressDialog.show();

            Call<ApiResponse<DigitsVerifyResponse>> createCall =
                    apiService.createProfile(mRequestDeviceId,
                            mRequestNumber,
                            mRequestHash, mCountryCode,
                            mRequestUser,
                            null, null, null, null, mRequestImage);

            // Both callbacks close the dialog first. A failed HTTP call, an empty body, a null
            // Data or a status other than OK all show the same error and leave stored data
            // untouched.
            createCall.enqueue(new Callback<ApiResponse<DigitsVerifyResponse>>() {
                @Override
                public void onResponse(Call<ApiResponse<DigitsVerifyResponse>> call, Response<ApiResponse<DigitsVerifyResponse>> response) {
                    progressBar.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    if (response == null || !response.isSuccessful() || response.body() == null) {
                        Snackbar.make(getView(), R.string.errorSavingProfile, Snackbar.LENGTH_SHORT).show();

                        return;
                    }

                    DigitsVerifyResponse result = response.body().Data;

                    if (result == null || result.statusCode != BaseResponse.STATUS_CODE_OK) {
                        Snackbar.make(getView(), R.string.errorSavingProfile, Snackbar.LENGTH_SHORT).show();

                        return;
                    }

                    // Each value is stored only when present, except the block list, which is
                    // written even when null.
                    if (result.token != null && result.token.length() > 0)
                        appPreferences.setToken(result.token);

                    if (result.user != null)
                        appPreferences.setUserJson(gson.toJson(result.user));

                    if (result.userCode != null && result.userCode.length() > 0)
                        appPreferences.setUserCode(result.userCode);

                    appPreferences.setBlockList(result.blockList);

                    if (result.backgroundUrl != null && result.backgroundUrl.length() > 0)
                        appPreferences.setBackgroundUrl(result.backgroundUrl);

                    // After a successful upload, the local file at imagePath is deleted if it is
                    // one of ours in the cache dir.
                    if (imagePath != null && imagePath.length() > 0) {
                        File oldImageFile = new File(imagePath);
                        if (oldImageFile.exists() && getActivity().getCacheDir().equals(oldImageFile.getParentFile()))
                            oldImageFile.delete();
                    }

                    FirebaseInstanceId.getInstance().getToken();

                    appPreferences.setEulaAccepted(true);

                    appPreferences.setLoggedOutInfo(null);

                    Log.d("CreateAccountSuccess", "Login token received");

                    //Re initialize the app on the main thread
                    handler.postWhenResumed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.instance.initialize();
                        }
                    });

                }

                @Override
                public void onFailure(Call<ApiResponse<DigitsVerifyResponse>> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    Snackbar.make(getView(), R.string.errorSavingProfile, Snackbar.LENGTH_SHORT).show();

                }
            });
        }
        else {
            // If either permission was denied before, an explanation dialog is shown first and its
            // OK button asks for both permissions again. Otherwise both are requested right away.
            // In every case the request code is 100.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                DialogUtils.showMessageWithOk(getActivity(), null, getString(R.string.accessPhoneStateExplaination), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(
                                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS},
                                100);
                    }
                });
            }
            else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                DialogUtils.showMessageWithOk(getActivity(), null, getString(R.string.accessContactsExplaination), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(
                                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS},
                                100);
                    }
                });
            }
            else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS},
                        100);
            }
        }
    }
}
