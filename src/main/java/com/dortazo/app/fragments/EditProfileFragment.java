/*
 * Lets the signed-in user edit their profile (name, job title, email, birth date, gender and
 * photo), prefill it from the stored user or from a Facebook login, and upload the changes as one
 * multipart request. onViewCreated binds the views, reads the current user through AuthHelper and
 * copies it into the form. The save menu item runs validateAndSave, which copies the form back
 * into user and, when its checks pass, calls saveProfile. A new photo passes through three
 * activity results: gallery or camera (request codes 1 and 2), a background shrink into a
 * cache-dir JPEG, then the cropper (code 3), with imagePath holding the current file at each stage
 * and the uploaded one at the end. Results with any other request code go to the Facebook callback
 * manager, and a confirmed save replaces the stored user JSON, refreshes MainActivity and unwinds
 * the back stack to a new ProfileFragment.
 */
package com.dortazo.app.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.dortazo.app.ImageCropperActivity;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.BlurTransformation;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.helpers.PathUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.http.models.response.EditUserResponse;
import com.dortazo.app.models.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All view fields are set in bindViews, so every listener and callback below assumes onViewCreated
 * has already run.
 */
public class EditProfileFragment extends BaseFragment {
    private ImageView profileImage;
    private ViewGroup imageFrame;
    private ViewGroup takePhotoLayout;
    private Toolbar toolbar;
    private ImageView backgroundImage;
    private Button facebookButton;
    private Button goProButton;
    private LoginButton facebookLoginButton;
    private CallbackManager callbackManager;
    private View colorOverlay;
    private TextView titleText;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    PausableHandler handler;

    /**
     * Target file handed to the camera by takePhoto and read back when request code 2 returns;
     * null until a photo is taken.
     */
    private File photoFile;

    /**
     * Path of the image to upload on save: first the picked or captured file, then the cache-dir
     * JPEG written by the decode task, then the cropped file. Null or empty means no new image,
     * and removing the photo sets it back to null.
     */
    private String imagePath;
    /**
     * Path returned by the cropper for request code 3; copied into imagePath once the preview is
     * shown.
     */
    private String croppedImagePath;

    /**
     * Birth date from the picker or parsed from user.birthdate; null means no date, so saveProfile
     * passes a null birthdate part and validateAndSave stores a null user.birthdate.
     */
    private Date birthDate;
    /**
     * Profile loaded by loadUserProfile; populateFields reads it, the Facebook callback overwrites
     * it and validateAndSave writes the form into it. Its id also picks the ProfileFragment shown
     * after a save.
     */
    private UserProfile user;

    // Views
    private ProgressBar progressBar;
    private EditText nameField;
    private EditText jobTitleField;
    private EditText emailField;
    private EditText birthdateField;
    /**
     * The checked id maps to gender codes: male 0, female 1, anything else -1. populateFields uses
     * the same mapping in reverse.
     */
    private RadioGroup genderGroup;
    private RadioButton maleButton;
    private RadioButton femaleButton;
    private RadioButton notSpecifiedButton;

    /**
     * Set only by the Remove Image option and cleared when a new image is decoded; sent on every
     * save as the text true or false.
     */
    boolean imageRemoved = false;
    /**
     * True while the decode task runs; validateAndSave refuses to save in that window, so no
     * upload starts while imagePath is about to change.
     */
    boolean imageUploading = false;
    /**
     * Lets each date-picker dialog apply at most one outcome: onDateSet returns early once it has
     * run or once Clear or Cancel has set the flag.
     */
    boolean datePickerHandled = false;

    /**
     * Takes no arguments; the profile comes from AuthHelper when the view is created.
     */
    public static Fragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is paused and resumed with the fragment and passed to RetrofitClient for
        // each save request.
        handler = new PausableHandler(getActivity().getMainLooper());
        // The camera's target file is kept across a recreation while the camera app is in front.
        if (savedInstanceState != null)
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate, so the key must match there.
        outState.putSerializable("photoFile", photoFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_editprofile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Enables the menu whose save item is handled in onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Views must be bound before populateFields writes into them, and user must be loaded
        // before it is read, so these three calls keep this order.
        bindViews();
        loadUserProfile();

        populateFields();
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, so only this
        // fragment's menu shows; item 0 then gets the check icon.
        menu.clear();
        inflater.inflate(R.menu.fragment_editprofile, menu);
        menu.getItem(0).setIcon(R.drawable.ic_check_white_24dp);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on each prepare as well, so the menu stays this fragment's even if something
        // changed it after creation.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.fragment_editprofile, menu);
        menu.getItem(0).setIcon(R.drawable.ic_check_white_24dp);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow leaves without saving.
            case android.R.id.home:
                getFragmentManager().popBackStack();
                return true;

            case R.id.menu_edit_profile_save:
                // validateAndSave may stop without sending a request; true is returned either way
                // because the item was handled.
                validateAndSave();
                return true;

            default:
                // False lets other handlers see items this fragment does not know.
                return false;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 3 is the cropper started from the decode task below.
        if (requestCode == 3) {
            // Only result code 1 with data counts as a finished crop; any other result keeps the
            // previous preview and imagePath.
            if (resultCode == 1 && intent != null) {
                croppedImagePath = intent.getStringExtra("selectedCropImagePath");

                if (croppedImagePath != null && croppedImagePath.length() > 0) {
                    // Decoded at full size on the main thread, only for the preview; the file
                    // itself is what gets uploaded.
                    Bitmap bitmap = BitmapFactory.decodeFile(croppedImagePath);
                    profileImage.setImageBitmap(bitmap);

                    // imagePath still holds the file that was handed to the cropper. That file is
                    // deleted, unless a failed copy left the user's own file there outside the
                    // cache dir, and replaced by the cropped one, which becomes the file uploaded
                    // on save.
                    if (this.imagePath != null && this.imagePath.length() > 0) {
                        File file = new File(this.imagePath);
                        if (file.exists() && getActivity().getCacheDir().equals(file.getParentFile()))
                            file.delete();
                    }

                    this.imagePath = croppedImagePath;
                }
            }

        } else if (requestCode == 1 || requestCode == 2) {
            Uri photoUri = null;

            // A cancelled pick or photo keeps the current image.
            if (resultCode != Activity.RESULT_OK)
                return;

            // Request code 1 comes from pickFromGallery; PathUtils turns the returned URI into a
            // file path, which may be null, and then nothing further happens.
            if (requestCode == 1 && intent != null) {
                photoUri = intent.getData();
                imagePath = PathUtils.getPath(getActivity(), photoUri);
            } else if (requestCode == 2) {
                // The camera writes to photoFile, which takePhoto sets, so the path comes from
                // that field and not from the returned intent, which most camera apps leave null.
                photoUri = Uri.parse(photoFile.getPath());
                imagePath = photoFile.getPath();
            }

            // The decode task needs both a source path and the preview view; without either the
            // result is dropped.
            if (imagePath != null && profileImage != null) {

                new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // Set before the work starts so validateAndSave blocks saving until
                        // onImageDecoded clears it.
                        imageUploading = true;
                        imageRemoved = false;

                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // Runs on a background thread; it reads imagePath and may replace it.
                        return loadBitmap(params);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        onImageDecoded(bitmap);
                    }

                    protected Bitmap loadBitmap(Void... params) {
                        // Downsampled against a 600 by 600 target, so the JPEG written below is
                        // sized from the smaller bitmap, not from the source file.
                        Bitmap bitmap = ContactUtils.decodeSampledBitmap(imagePath, 600, 600);
                        if (bitmap != null) {
                            File dir = getActivity().getCacheDir();
                            try {
                                // createTempFile puts the file in the cache dir with the given
                                // prefix and suffix; the cache-dir checks before each delete rely
                                // on this location.
                                File file = File.createTempFile("profile", "tmp", dir);
                                FileOutputStream outputStream = new FileOutputStream(file);
                                // Re-encoded as JPEG at quality 70. If writing throws an
                                // IOException, imagePath keeps pointing at the user's source file,
                                // which the later deletes skip because it lies outside the cache
                                // dir.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                                outputStream.close();

                                imagePath = file.getAbsolutePath();
                            } catch (IOException e) {
                            }
                        }

                        // A null bitmap means decoding failed; imagePath is then unchanged and the
                        // cropper still starts with the source path.
                        return bitmap;
                    }

                    protected void onImageDecoded(Bitmap bitmap) {

                        super.onPostExecute(bitmap);

                        // Both flags are cleared on every outcome, a failed decode included, so a
                        // failed image does not keep saving blocked.
                        imageRemoved = false;
                        imageUploading = false;

                        progressBar.setVisibility(View.GONE);

                        if (bitmap != null && profileImage != null)
                            profileImage.setImageBitmap(bitmap);

                        // The fragment may be detached by the time decoding ends; then no cropper
                        // starts and imagePath is left at the temporary JPEG.
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
                            intent.putExtra("selectedImagePath", imagePath);

                            // The cropper's answer returns to onActivityResult as request code 3,
                            // under the key selectedCropImagePath.
                            startActivityForResult(intent, 3);
                        }
                    }

                }.execute();
            }
        } else {
            // Any other request code is taken as the Facebook login started through
            // facebookLoginButton, which setFragment pointed at this fragment.
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Codes 600 and 601 are the ones checkReadPermission and checkWritePermission request
        // with; on grant the blocked action is retried, on denial a message says why it cannot
        // run.
        switch (requestCode) {
            case 600:
                // An empty result array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromGallery();
                } else {
                    DialogUtils.showMessage(getActivity(), null, getString(R.string.readFromGalleryPhotoPermissionRequired));
                }

                break;

            case 601:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    DialogUtils.showMessage(getActivity(), null, getString(R.string.takingCameraPhotoPermissionRequired));
                }

                break;
        }
    }


    /**
     * Looks up each view once and wires the listeners; it needs getView(), so it can only run from
     * onViewCreated or later.
     */
    private void bindViews() {
        appBarLayout = (AppBarLayout) getView().findViewById(R.id.app_bar_layout);
        collapsingToolbar = (CollapsingToolbarLayout) getView().findViewById(R.id.collapsing_toolbar);
        titleText = (TextView) getView().findViewById(R.id.txtTitleEdit);

        facebookButton = (Button) getView().findViewById(R.id.btnConnectToFacebook);
        // Creates the hidden login button and registers its callback before the visible button is
        // wired to click it.
        setupFacebookLogin();

        facebookButton.setOnClickListener(facebookClickListener);

        colorOverlay = getView().findViewById(R.id.colorOverlay);
        backgroundImage = (ImageView) getView().findViewById(R.id.imageBackgraound);

        takePhotoLayout = (ViewGroup) getView().findViewById(R.id.take_photo);

        nameField = (EditText) getView().findViewById(R.id.txtName);
        jobTitleField = (EditText) getView().findViewById(R.id.txtJobTitle);
        emailField = (EditText) getView().findViewById(R.id.txtEmail);
        birthdateField = (EditText) getView().findViewById(R.id.btnBirthdate);

        genderGroup = (RadioGroup) getView().findViewById(R.id.rbGender);
        maleButton = (RadioButton) getView().findViewById(R.id.rbMale);
        femaleButton = (RadioButton) getView().findViewById(R.id.rbFemale);
        notSpecifiedButton = (RadioButton) getView().findViewById(R.id.notSpecified);

        toolbar = (Toolbar) getView().findViewById(R.id.edit_profile_toolbar);
        goProButton = (Button) getView().findViewById(R.id.btnGoPro);

        profileImage = (ImageView) getView().findViewById(R.id.imgProfile);
        imageFrame = (ViewGroup) getView().findViewById(R.id.frmImage);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress);

        birthdateField.setOnClickListener(birthdateClickListener);

        genderGroup.setOnCheckedChangeListener(genderChangeListener);
        profileImage.setOnClickListener(showPhotoDialogListener);

        goProButton.setOnClickListener(buyProClickListener);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setTitle(R.string.editProfile);
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        titleText.setTextColor(getResources().getColor(R.color.white));

        // Posting defers the layout request until after the current layout pass of the freshly
        // inflated view.
        takePhotoLayout.post(new Runnable() {
            @Override
            public void run() {
                takePhotoLayout.requestLayout();
            }
        });
    }

    ////////////////////////
    // Listeners
    ////////////////////////

    View.OnClickListener facebookClickListener = new View.OnClickListener() {
        // Forwards the tap to the LoginButton built in setupFacebookLogin, which is not placed in
        // the layout; its result arrives through onActivityResult.
        @Override
        public void onClick(View view) {
            facebookLoginButton.performClick();
        }
    };

    View.OnClickListener buyProClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Added on top of this fragment rather than replacing it, so popping BuyPro returns
            // here with the form as it was.
            Fragment fragment = BuyProFragment.newInstance();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_up)
                    .add(R.id.mainContent, fragment)
                    .addToBackStack("BuyPro")
                    .commit();
        }
    };


    /**
     * Besides the check state, the chosen option's text turns black and the other two turn gray;
     * setting all three here keeps them in step with checkedId.
     */
    RadioGroup.OnCheckedChangeListener genderChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            switch (checkedId) {
                case R.id.rbMale:
                    maleButton.setChecked(true);
                    maleButton.setTextColor(getResources().getColor(R.color.black));

                    femaleButton.setChecked(false);
                    femaleButton.setTextColor(getResources().getColor(R.color.textGray));

                    notSpecifiedButton.setChecked(false);
                    notSpecifiedButton.setTextColor(getResources().getColor(R.color.textGray));
                    break;

                case R.id.rbFemale:
                    femaleButton.setChecked(true);
                    femaleButton.setTextColor(getResources().getColor(R.color.black));

                    maleButton.setChecked(false);
                    maleButton.setTextColor(getResources().getColor(R.color.textGray));

                    notSpecifiedButton.setChecked(false);
                    notSpecifiedButton.setTextColor(getResources().getColor(R.color.textGray));
                    break;

                case R.id.notSpecified:
                    notSpecifiedButton.setChecked(true);
                    notSpecifiedButton.setTextColor(getResources().getColor(R.color.black));

                    maleButton.setChecked(false);
                    maleButton.setTextColor(getResources().getColor(R.color.textGray));

                    femaleButton.setChecked(false);
                    femaleButton.setTextColor(getResources().getColor(R.color.textGray));
                    break;
            }
        }
    };


    DialogInterface.OnClickListener photoSourceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    if (checkReadPermission()) {
                        pickFromGallery();
                    }
                    break;

                case 1:
                    if (checkWritePermission()) {
                        takePhoto();
                    }
                    break;

                case 2:
                    dialog.dismiss();
                    break;
            }
        }
    };


    /**
     * Handles the four items built in showPhotoDialogListener, by index: choose existing, take
     * photo, remove image, cancel.
     */
    DialogInterface.OnClickListener photoOptionsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // If read access is missing the request is made, and the pick waits for
                    // onRequestPermissionsResult with code 600.
                    if (checkReadPermission()) {
                        pickFromGallery();
                    }
                    break;

                case 1:
                    // Same for the camera, with code 601 and write access to external storage,
                    // where takePhoto puts its file.
                    if (checkWritePermission()) {
                        takePhoto();
                    }
                    break;

                case 2:
                    // Removing drops the pending upload and sets imageRemoved, so the next save
                    // tells the server to drop the current image.
                    imagePath = null;
                    imageRemoved = true;
                    profileImage.setImageResource(R.drawable.anonymous_with_shadow);

                    dialog.dismiss();
                    break;

                case 3:
                    dialog.dismiss();
                    break;
            }
        }
    };


    View.OnClickListener showPhotoDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The item order here must match the indices in photoOptionsListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.chooseProfileImage));
            builder.setItems(new CharSequence[]
                            {getString(R.string.chooseExisting), getString(R.string.takePhoto), getString(R.string.removeImage), getString(R.string.cancel)},
                    photoOptionsListener);
            builder.create().show();
        }
    };


    View.OnClickListener birthdateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reset for each new dialog so its first outcome is applied.
            datePickerHandled = false;

            // Defaults to 1 January 1990 when no date is set; month is zero-based, as DatePicker
            // expects.
            int day = 1;
            int month = 0;
            int year = 1990;

            if (birthDate != null) {
                // Derived with Date's deprecated accessors: for 15 April 1990, dd gives 15,
                // getMonth gives 3 and getYear gives 90, which becomes 1990 after adding 1900.
                day = Integer.parseInt(DateFormat.format("dd", birthDate).toString());
                month = birthDate.getMonth();
                year = birthDate.getYear() + 1900;
            }

            Context context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (datePickerHandled)
                        return;

                    datePickerHandled = true;
                    // Date's constructor takes years since 1900 and a zero-based month, so picking
                    // 15 April 1990 gives new Date(90, 3, 15).
                    birthDate = new Date(year - 1900, monthOfYear, dayOfMonth);
                    // Shown as, for example, 15, April 1990.
                    birthdateField.setText(DateFormat.format("dd, MMMM yyyy", birthDate));
                }

            }, 1990, 0, 1);

            // Clear empties both the field and birthDate and sets the flag, so a later onDateSet
            // cannot bring the date back.
            datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.clear), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    datePickerHandled = true;
                    birthDate = null;
                    birthdateField.setText("");
                }
            });

            datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel keeps the previous date and blocks onDateSet for this dialog.
                    datePickerHandled = true;
                    dialogInterface.dismiss();
                }
            });

            // The dialog is built with the 1990 default; an existing date overrides it here.
            if (birthDate != null) {
                datePickerDialog.updateDate(year, month, day);
            }

            datePickerDialog.setMessage(getString(R.string.yourBirthDate));
            datePickerDialog.show();
        }

    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStack();
        }
    };

    private void setupFacebookLogin() {
        // Built in code and only clicked from facebookClickListener; setFragment routes the
        // login's activity result to this fragment instead of the activity.
        facebookLoginButton = new LoginButton(getActivity());
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_friends"));
        facebookLoginButton.setFragment(this);

        // The same CallbackManager receives the results forwarded in onActivityResult, so it must
        // exist before any login starts.
        callbackManager = CallbackManager.Factory.create();

        // Registered on the LoginManager singleton that LoginButton uses; results reach this
        // callback only through callbackManager.onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleLoginResult(loginResult);
                    }

                    public void handleLoginResult(final LoginResult loginResult) {

                        // After login, a me request fetches the profile fields with the new token.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object,
                                                            GraphResponse response) {
                                        Log.v("LoginActivity", response.toString() + " " + object.toString());
                                        try {

                                            // The token is saved before parsing, so it is kept
                                            // even if the JSON lacks a field.
                                            new AppPreferences(getActivity())
                                                    .setFacebookAccessToken(loginResult.getAccessToken().getToken());

                                            // All five values are read before any is assigned, so
                                            // a missing key throws JSONException and leaves user
                                            // unchanged.
                                            String imageUrl = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                            String name = object.getString("name");
                                            String email = object.getString("email");
                                            String birthday = object.getString("birthday");
                                            String gender = object.getString("gender");

                                            user.image = imageUrl;
                                            user.name = name;
                                            user.email = email;
                                            // Slashes are stripped to match the MMddyyyy form
                                            // populateFields parses, so 04/15/1990 becomes
                                            // 04151990.
                                            user.birthdate = birthday.replace("/", "");
                                            // Any answer other than female maps to 0, the male
                                            // code; the not-specified code -1 never comes from
                                            // here.
                                            user.gender = "female".equals(gender) ? 1 : 0;

                                            populateFields();

                                            // The label follows the global current token, the same
                                            // test populateFields uses.
                                            if (AccessToken.getCurrentAccessToken() != null) {
                                                facebookButton.setText(R.string.connected);
                                                facebookButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
                                            } else {
                                                facebookButton.setText(R.string.connect_by_facebook);
                                                facebookButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                            }

                                        } catch (JSONException e) {
                                            // The form is refilled from the unchanged user so the
                                            // screen stays consistent after a failed parse.
                                            populateFields();
                                            e.printStackTrace();
                                        }
                                    }

                                });
                        Bundle parameters = new Bundle();
                        // The picture field comes back as a nested data.url, which the callback
                        // reads.
                        parameters.putString("fields", "id,name,email,gender,birthday " +
                                ",picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled or failed login only relabels the button; user and the form
                        // are left as they were.
                        facebookButton.setText(R.string.cancel);
                        facebookButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        facebookButton.setText(R.string.error);
                        facebookButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                });
    }

    ///////////////////////
    // Logic
    ///////////////////////

    private void loadUserProfile() {
        // Reads the signed-in user; if it is null, populateFields fills nothing.
        user = AuthHelper.getCurrentUser(getActivity());
    }

    /**
     * Builds one multipart part per field from the live form state rather than from user, and
     * sends them all in one updateUser call.
     */
    private void saveProfile() {
        AppPreferences preferences = new AppPreferences(getActivity());
        Gson gson = new Gson();

        String accessToken = preferences.getToken();
        String userCode = preferences.getUserCode();

        // The handler passed here is the one paused in onPause and resumed in onResume.
        ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, accessToken, handler);

        // No part is built when there is no new image, so null is passed for the image.
        RequestBody imageBody = null;
        if (imagePath != null && imagePath.length() > 0)
            imageBody = RequestBody.create(MediaType.parse("image/*"), new File(imagePath));

        int checkedGenderId = genderGroup.getCheckedRadioButtonId();

        String nameString = nameField.getText().toString();
        String jobString = jobTitleField.getText().toString();
        String emailString = emailField.getText().toString();
        // -1 stands for not specified, the case when neither male nor female is checked.
        int gender = -1;

        if (checkedGenderId == R.id.rbMale)
            gender = 0;
        else if (checkedGenderId == R.id.rbFemale)
            gender = 1;

        String birthdateString = null;
        if (birthDate != null)
            birthdateString = new SimpleDateFormat("MMddyyyy").format(birthDate);

        // Each optional text part stays null when its field is empty, while imageRemoved and
        // gender are always sent.
        RequestBody nameBody = null;
        if (nameString != null && nameString.length() > 0)
            nameBody = RequestBody.create(MediaType.parse("text/plain"), nameString);

        RequestBody userCodeBody = null;
        if (userCode != null && userCode.length() > 0)
            userCodeBody = RequestBody.create(MediaType.parse("text/plain"), userCode);

        RequestBody jobBody = null;
        if (jobString != null && jobString.length() > 0)
            jobBody = RequestBody.create(MediaType.parse("text/plain"), jobString);

        RequestBody emailBody = null;
        if (emailString != null && emailString.length() > 0)
            emailBody = RequestBody.create(MediaType.parse("text/plain"), emailString);

        RequestBody imageRemovedBody = RequestBody
                .create(MediaType.parse("text/plain"), String.valueOf(imageRemoved));

        RequestBody genderBody = RequestBody.create(MediaType.parse("text/plain"),
                String.valueOf(gender));

        RequestBody birthdateBody = null;
        if (birthdateString != null && birthdateString.length() > 0)
            birthdateBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(birthdateString));

        // The id part is only sent for a positive user.id.
        RequestBody idBody = null;
        if (user != null && user.id > 0)
            idBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(user.id));

        // ProgressDialog.show already displays the dialog; both callbacks dismiss it first.
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.savingChanges));
        progress.show();

        apiService.updateUser(
                idBody,
                userCodeBody,
                nameBody,
                jobBody,
                emailBody,
                imageRemovedBody,
                genderBody,
                birthdateBody,
                imageBody
        ).enqueue(new Callback<ApiResponse<EditUserResponse>>() {

            @Override
            public void onResponse(Call<ApiResponse<EditUserResponse>> call, Response<ApiResponse<EditUserResponse>> response) {
                progress.dismiss();

                // A missing or non-2xx response ends here with a short error, and the image file
                // is kept for another try.
                if (response == null || !response.isSuccessful()) {
                    Snackbar.make(getView(), getString(R.string.errorSavingProfile), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // Success at the HTTP level still needs an OK statusCode in Data before anything
                // is stored.
                EditUserResponse data = response.body().Data;

                if (data == null || data.statusCode != BaseResponse.STATUS_CODE_OK) {
                    Snackbar.make(getView(), getString(R.string.errorSavingProfile), Snackbar.LENGTH_SHORT).show();
                    return;
                }

                if (data.user != null) {
                    // The server's copy of the user replaces the stored user JSON.
                    String json = gson.toJson(data.user);
                    preferences.setUserJson(json);
                }

                // The uploaded file is deleted only after a confirmed save, so a failed request
                // leaves it in place for another attempt, and only when it is ours in the cache
                // dir.
                if (imagePath != null && imagePath.length() > 0) {
                    File file = new File(imagePath);
                    if (file.exists() && getActivity().getCacheDir().equals(file.getParentFile()))
                        file.delete();
                }

                // MainActivity's static helper and instance are refreshed with the new image and
                // profile data before this screen leaves.
                MainActivity.setProfileImage(profileImage);
                MainActivity.instance.notificationsManager.showMessage(0, getString(R.string.profileSavedSuccessfully), getString(R.string.upTo24Hours));

                MainActivity.instance.updateProfileInfo();
                MainActivity.instance.updateProfileProgress();

                // user.id comes from the profile loaded at the start; the server's reply was only
                // written to preferences.
                Fragment fragment = ProfileFragment.newInstance(user.id);

                // Pops every entry above the one named EditProfile, keeping that entry, then
                // replaces the content with a fresh profile view under the Profile name.
                getFragmentManager().popBackStack("EditProfile", 0);
                getFragmentManager().beginTransaction()
                        .replace(R.id.mainContent, fragment)
                        .addToBackStack("Profile")
                        .commit();
            }

            @Override
            public void onFailure(Call<ApiResponse<EditUserResponse>> call, Throwable t) {
                progress.dismiss();
                // Network or conversion failures keep the form as typed so the user can retry.
                Snackbar.make(getView(), getString(R.string.errorSavingProfile), Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies user into the form; it runs at the start, after a Facebook fetch and after a failed
     * Facebook parse.
     */
    private void populateFields() {
        if (user == null)
            return;

        // Name is only overwritten when present, while job and email are set even when null, which
        // empties their fields.
        if (user.name != null)
            nameField.setText(user.name);

        jobTitleField.setText(user.job);
        emailField.setText(user.email);

        // Pro users get a disabled button with a check; others can open BuyProFragment from it.
        if (user.isPro) {
            goProButton.setEnabled(false);
            goProButton.setText(R.string.alreadyPro);
            goProButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_white_24dp, 0, 0, 0);
        } else {
            goProButton.setEnabled(true);
            goProButton.setText(R.string.go_pro);
            goProButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The Facebook label is only switched to connected here and not reset, so the earlier
        // label stays when there is no token.
        if (AccessToken.getCurrentAccessToken() != null) {
            facebookButton.setText(R.string.connected);
            facebookButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_white_24dp, 0, 0, 0);
        }

        if (user.birthdate != null && user.birthdate.length() > 0) {
            try {
                // Parses the stored MMddyyyy string; a string that fails to parse leaves birthDate
                // and the field as they were.
                birthDate = new SimpleDateFormat("MMddyyyy").parse(user.birthdate);
                birthdateField.setText(DateFormat.format("dd, MMMM yyyy", birthDate));
            } catch (ParseException e) {
            }
        } else {
            birthdateField.setText("");
        }

        // Code 0 is male, 1 female, anything else not specified; checking a button also runs
        // genderChangeListener, which sets the text colors.
        if (user.gender == 0) {
            maleButton.setChecked(true);
        } else if (user.gender == 1) {
            femaleButton.setChecked(true);
        } else {
            notSpecifiedButton.setChecked(true);
        }


        // Only a non-empty image URL is loaded; otherwise the views keep their layout defaults.
        if (user.image != null && !user.image.equals("")) {
            loadProfileImage(user.image);
        }
    }

    /**
     * Loads the same URL twice: blurred into the header background and unblurred into the profile
     * view.
     */
    private void loadProfileImage(String imageUrl) {

        ImageLoader
                .with(this)
                .load(imageUrl)
                .transform(new BlurTransformation(getContext()))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        // On failure the background fades out over one second.
                        ObjectAnimator.ofFloat(backgroundImage, "alpha", 1, 0f).setDuration(1000).start();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // On success the background and overlay both fade to half opacity;
                        // returning false lets the loader still place the image in the target.
                        ObjectAnimator.ofFloat(backgroundImage, "alpha", 0f, 0.5f).setDuration(500).start();
                        ObjectAnimator.ofFloat(colorOverlay, "alpha", 0f, 0.5f).setDuration(500).start();
                        return false;
                    }
                }).into(backgroundImage);

        ImageLoader
                .with(this)
                .load(imageUrl)
                .placeholder(R.drawable.anonymous_with_shadow)
                .error(R.drawable.anonymous_with_shadow)
                .into(profileImage);
    }

    /**
     * Returns true only when access is already granted; otherwise it starts the request and the
     * caller waits for onRequestPermissionsResult with code 600.
     */
    private boolean checkReadPermission() {
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission)
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 600);

        return hasPermission;
    }

    /**
     * Checks write access because takePhoto saves into external storage; code 601 routes the
     * answer back.
     */
    private boolean checkWritePermission() {
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 601);

        return hasPermission;
    }

    private void pickFromGallery() {

        // The result arrives as request code 1, with the chosen image's URI in the data.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    private void takePhoto() {

        // The capture file is named from the current time in the external storage root, and its
        // path is kept in photoFile for request code 2.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss").format(new Date());
        photoFile = new File(Environment.getExternalStorageDirectory(), timestamp + ".jpg");

        Uri photoUri = Uri.fromFile(photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full image to that file instead of returning it
        // in the intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 2);
    }

    /**
     * Copies the form into user before any check, so a rejected save still leaves the edits in
     * user; the checks run in order: name, email, pending image.
     */
    private void validateAndSave() {

        int checkedId = genderGroup.getCheckedRadioButtonId();

        int gender = -1;
        if (checkedId == R.id.rbMale)
            gender = 0;
        else if (checkedId == R.id.rbFemale)
            gender = 1;

        user.name = nameField.getText().toString();
        user.job = jobTitleField.getText().toString();
        user.email = emailField.getText().toString();
        user.gender = gender;

        if (birthDate != null)
            user.birthdate = new SimpleDateFormat("MMddyyyy").format(birthDate);
        else
            user.birthdate = null;

        // Name is required; empty input stops here with a message.
        if (user.name == null || user.name.equals("")) {
            MainActivity.instance.notificationsManager
                    .showMessage(1, getString(R.string.nameRequired), getString(R.string.enterYourName));

            return;
        }

        // Email is optional, but a non-empty one must pass ContactUtils.isValidEmail.
        if (user.email != null && user.email.length() > 0) {
            if (!ContactUtils.isValidEmail(user.email)) {
                MainActivity.instance.notificationsManager.showMessage(1, "Invalid email", "Please enter a valid email");
                return;
            }
        }

        // A running decode would still change imagePath, so saving waits until onImageDecoded
        // clears the flag.
        if (imageUploading) {
            MainActivity.instance.notificationsManager
                    .showMessage(1, getString(R.string.oneMoment), getString(R.string.waitWhileUploadingYourImage));

            return;
        }

        saveProfile();
    }
}
