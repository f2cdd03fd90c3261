package com.dortazo.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.DialogUtils;

/**
 * Hosts only a dialog asking for the draw-over-other-apps permission. Every path ends in
 * remindLaterListener, which dismisses and finishes.
 */
public class OverlayPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dortazoCallerId));
        builder.setMessage(getString(R.string.enableOverlayPermissionExplain));
        // "Yes" opens system settings, "never" stores a preference, and "later" just closes.
        builder.setPositiveButton(getString(R.string.yesEnable), enableListener);
        builder.setNegativeButton(getString(R.string.noNever), neverListener);
        builder.setNeutralButton(getString(R.string.remindMeLater), remindLaterListener);

        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 300 must stay equal to the request code passed in enableListener.
        if (requestCode == 300)
        {
            if (Settings.canDrawOverlays(this))
            {
                AppPreferences appPreferences = new AppPreferences(this);
                appPreferences.setEnableCallSearching(true);
                // Granting turns call searching on and clears any earlier "never ask" choice.
                appPreferences.setNeverAskOverlayPermission(false);

                DialogUtils.showMessageWithOk(this,
                        getString(R.string.dortazoCallerId),
                        getString(R.string.overlayPermissionApprovedDescription),
                        remindLaterListener);
            }
            else
            {
                // On refusal, no preference is changed, so the question can come up again.
                DialogUtils.showMessageWithOk(this,
                        null,
                        getString(R.string.overlayPermissionDeclinedDescription),
                        remindLaterListener);
            }
        }
    }

    /**
     * This is the closing action for every dialog here: it dismisses the dialog and ends the
     * activity.
     */
    DialogInterface.OnClickListener remindLaterListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
        }
    };

    DialogInterface.OnClickListener enableListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            // The answer returns to onActivityResult with request code 300, where the permission
            // is checked again.
            startActivityForResult(intent, 300);
        }
    };

    DialogInterface.OnClickListener neverListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The "never" choice is stored before the confirmation appears, so it persists even if
            // the user leaves without pressing OK.
            new AppPreferences(OverlayPermissionActivity.this).setNeverAskOverlayPermission(true);
            DialogUtils.showMessageWithOk(OverlayPermissionActivity.this,
                    getString(R.string.dortazoCallerId),
                    getString(R.string.overlayPermissionNeverDescription),
                    remindLaterListener);

        }
    };

}
