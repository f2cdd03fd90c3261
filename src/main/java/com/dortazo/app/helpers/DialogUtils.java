/*
 * Builds and shows AlertDialogs: a two-button dialog, a single OK message and an update prompt.
 * The OK message can't be cancelled and is shown only while the activity isn't finishing. The
 * update dialog's positive button opens the given URL and then closes the calling activity.
 */
package com.dortazo.app.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dortazo.app.R;

public class DialogUtils {
	/**
	 * The caller supplies both captions and listeners; back or an outside tap can dismiss it
	 * without either listener running.
	 */
	public static void showDialog(Activity activity, String title, String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setCancelable(true);
		builder.setMessage(message).setTitle(title)
			   .setPositiveButton(positiveButton, positiveListener)
			   .setNegativeButton(negativeButton, negativeListener);
		
		AlertDialog dialog = builder.create();
		
        dialog.show();
	}
	
	public static void showMessage(Activity activity, String title, String message) {
		// A null listener means OK just closes the dialog.
		showMessageWithOk(activity, title, message, null);
	}
	
	public static void showMessageWithOk(Activity activity, String title, String message, final DialogInterface.OnClickListener listener) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		String okCaption = activity.getString(R.string.ok);
		
		builder.setMessage(message).setTitle(title)
		.setCancelable(false)
		.setPositiveButton(okCaption, listener);
		AlertDialog dialog = builder.create();
		
		// Skipping show on a finishing activity avoids putting a window on an activity that is
		// going away.
		if (!activity.isFinishing())
			dialog.show();
	}
	
	public static void showUpdateDialog(final Context context, String version, final String url, boolean optional) {

		final AppPreferences preferences = new AppPreferences(context);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setMessage(context.getResources().getString(R.string.updateAvailableMsg)).setTitle(context.getResources().getString(R.string.updateAvailable)).setPositiveButton(context.getResources().getString(R.string.updateAvailableNow), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With a null or empty URL the button only closes the dialog; otherwise the URL
				// opens in a viewer, and an Activity context is finished afterwards.
				if (url != null && !url.equals("")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
					
					if (context instanceof Activity)
						((Activity)context).finish();
				}
			}
		});
		
		// When optional is false, back and outside taps do nothing. An optional update also gets
		// the cancel button, which closes the dialog without any other action.
		if (optional == false) {
			builder.setCancelable(false);
		} else {
			builder.setCancelable(true);
			builder.setNegativeButton(context.getResources().getString(R.string.updateAvailableCancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}
		
		AlertDialog dialog = builder.create();
        dialog.show();
	}
}
