/*
 * Starts phone calls and SMS composition through intents. A call goes straight through
 * ACTION_CALL, so it needs the CALL_PHONE permission. When that permission is missing, the number
 * and activity are kept in static fields, the permission is requested with code 100, and the
 * permission result callback replays the call once it is granted.
 */
package com.dortazo.app.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.util.List;

public class CallSmsHelper implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static void call(Activity activity, String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + number));

        PackageManager manager = activity.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(callIntent, 0);

        if (infos == null || infos.isEmpty())
            return;

        // Pins the intent to the first matching app's package, so no chooser appears even if
        // several dialers match; with no match at all, the method has already returned without
        // doing anything.
        callIntent.setPackage(infos.get(0).activityInfo.packageName);

        if (ActivityCompat.checkSelfPermission(activity,  android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 100);
            pendingPhoneNumber = number;
            pendingActivity = activity;
            return;
        }

        activity.startActivity(callIntent);
    }

    /**
     * Unlike call, this makes no handler lookup and needs no permission; ACTION_VIEW on an sms:
     * URI opens a messaging app with the number filled in.
     */
    public static void sendSms(Activity activity, String number) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:" + number));
        activity.startActivity(smsIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(pendingActivity != null && pendingPhoneNumber != null)
                    call(pendingActivity, pendingPhoneNumber);
            }
        }
    }

    private static Activity pendingActivity;
    private static String pendingPhoneNumber;
}
