package com.dortazo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.edmodo.cropper.CropImageView;
import com.dortazo.app.helpers.ContactUtils;
import com.dortazo.app.helpers.DialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image named by the "selectedImagePath" extra to a fixed aspect ratio. On success it
 * returns the cropped file's path as "selectedCropImagePath" with RESULT_CROPPED_SUCCESS. Cancel
 * or a failed decode returns RESULT_ERROR.
 */
public class ImageCropperActivity extends AppCompatActivity {

    /**
     * This equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so callers must compare against
     * this constant.
     */
    public static final int RESULT_CROPPED_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;

    private CropImageView cropImageView;
    private ImageButton rotateButton;
    private Button saveButton, cancelButton;
    private String selectedImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_cropper_activity);

        initViews();
        // onRestoreInstanceState runs after onCreate, so the image is always loaded from the
        // intent's path. The saved path is restored only afterwards.
        loadSelectedPath();
        loadCropImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedImagePath", selectedImagePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedImagePath = savedInstanceState.getString("selectedImagePath");
    }

    private void initViews() {
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        rotateButton = (ImageButton) findViewById(R.id.btnRotate);
        saveButton = (Button) findViewById(R.id.btnSave);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        rotateButton.setOnClickListener(rotateClickListener);
        saveButton.setOnClickListener(saveClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        cropImageView.setFixedAspectRatio(true);
    }

    private void loadSelectedPath() {
        selectedImagePath = getIntent().getStringExtra("selectedImagePath");
    }

    private void loadCropImage() {
        // Without the extra, nothing is loaded and the activity stays open with an empty crop
        // view.
        if (selectedImagePath != null) {
            // The bitmap is decoded down-sampled for a 600x600 target rather than at full size.
            Bitmap selectedBitmap = ContactUtils.decodeSampledBitmap(selectedImagePath, 600, 600);
            if (selectedBitmap != null) {
                cropImageView.setImageBitmap(selectedBitmap);
            } else {
                setResult(RESULT_ERROR);
                finish();
            }
        }
    }

    private View.OnClickListener rotateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cropImageView.rotateImage(90);
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bitmap croppedImage = cropImageView.getCroppedImage();
            File cacheDir = getCacheDir();

            try {
                // Every save creates a new file in the cache directory. The suffix has no dot, so
                // a name looks like "profile_cropped123456tmp".
                File croppedImageFile = File.createTempFile("profile_cropped", "tmp", cacheDir);
                FileOutputStream out = new FileOutputStream(croppedImageFile);
                // The image is written as JPEG at quality 70 whatever the file name says.
                croppedImage.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.close();

                Intent intent = new Intent();
                intent.putExtra("selectedCropImagePath", croppedImageFile.getAbsolutePath());
                setResult(RESULT_CROPPED_SUCCESS, intent);
                finish();
            } catch (IOException e) {
                // If writing fails, the activity stays open so the user can save again or cancel.
                DialogUtils.showMessage(ImageCropperActivity.this, getString(R.string.error), getString(R.string.errorLoadingImage));
            }
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_ERROR);
            finish();
        }
    };

}
