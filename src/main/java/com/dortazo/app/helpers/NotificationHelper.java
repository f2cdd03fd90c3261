/*
 * Builds and posts system notifications and the intents they open. On Android O and later, the
 * constructor registers one notification channel whose id every builder uses. postNotification
 * turns an id, texts, icons and sound settings into a notification whose tap fires a PendingIntent
 * for the given intent. showNotificationWithImage posts at once and, when an image URL is given,
 * loads it through Glide on the main thread and reposts under the same id with the bitmap as large
 * icon. The create*Intent methods all target MainActivity with forward set to true, a
 * forwardAction naming the screen to open, and that screen's ids.
 */
package com.dortazo.app.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;

public class NotificationHelper {

    public void showNotification(long id, Intent intent, String title, String description, int icon, Bitmap largeIcon, boolean autoCancel, int defaults, Uri sound, long[] vPattern, String notificationGroup, NotificationCompat.Style style)
    {
        // Same as postNotification, with no ticker text.
        postNotification(id, intent, title, description, null , icon, largeIcon, autoCancel, defaults, sound, vPattern, notificationGroup, style);
    }

    public void showNotificationWithImage(
            final long id,
            final Intent intent,
            final String title,
            final String description,
            final String ticker,
            final int icon,
            final Bitmap largeIcon,
            final String imgUrl,
            final boolean autoCancel,
            final int defaults,
            final Uri sound,
            final long[] vPattern,
            final String notificationGroup,
            final NotificationCompat.Style style)
    {
        // The first post shows the text right away; the image version follows only if the download
        // succeeds.
        postNotification(id, intent, title, description, ticker, icon, largeIcon, autoCancel, defaults, sound, vPattern, notificationGroup, style);
        if(imgUrl != null && !imgUrl.equals("")) {
            // Glide requires into() to run on the main thread, so the load is posted to the
            // handler bound to the main looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.with(context.getApplicationContext())
                            .asBitmap()
                            .load(imgUrl)
                            .into(new SimpleTarget<Bitmap>(){
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // The same id means this replaces the first notification.
                                    // defaults 0 and a null sound mean the update asks for no
                                    // default sound, vibration or lights and no custom sound.
                                    // vPattern is still applied, and the ticker is dropped.
                                    postNotification(id, intent, title, description, null, icon,resource, autoCancel, 0, null, vPattern, notificationGroup, style);
                                }
                            });
                }
            });
        }
    }

    public void postNotification(long id, Intent intent, String title, String description, String ticker, int icon, Bitmap largeIcon, boolean autoCancel, int defaults, Uri sound, long[] vPattern, String notificationGroup, NotificationCompat.Style style) {
        // A null intent is replaced by an empty one so that PendingIntent.getActivity always
        // receives an intent.
        if(intent == null) {
            intent = new Intent();
        }
        Context context = this.context.getApplicationContext();
        // The request code is the id cut to an int. FLAG_UPDATE_CURRENT rewrites the extras of an
        // existing PendingIntent with the same code, so notifications that share an id share one
        // PendingIntent carrying the newest extras. The cast keeps the low 32 bits: ids 1 and
        // 4294967297 both give 1.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        // From O on, a notification needs a channel, so the id registered in the constructor is
        // used; older versions have no channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this.context, channelId);
        } else {
            builder = new NotificationCompat.Builder(this.context);
        }
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setColor(ContextCompat.getColor(this.context, R.color.primaryColor));
        builder.setSmallIcon(icon);
        builder.setTicker(ticker);
        // On O and later, the channel's IMPORTANCE_DEFAULT governs how intrusive the notification
        // is; this priority applies only to older versions.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setGroup(notificationGroup);
        if(style != null) {
            builder.setStyle(style);
        }

        if(largeIcon != null)
            builder.setLargeIcon(largeIcon);

        builder.setAutoCancel(autoCancel);
        // -10 leaves the builder's defaults unset
        if(defaults != -10)
            builder.setDefaults(defaults);

        if(sound != null)
            builder.setSound(sound);

        if(vPattern != null) {
            builder.setVibrate(vPattern);
        }

        builder.setContentIntent(pendingIntent);
        // Posting again with the same int id replaces the notification on screen instead of adding
        // another.
        notificationManager.notify((int)id, builder.build());
    }

    public Intent createProfileIntent(long userId) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("forward", true);
        intent.putExtra("forwardAction", "UserProfile");
        intent.putExtra("userId", userId);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward and hands it
        // the intent through onNewIntent, rather than stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    /**
     * The first parameter is stored under the userId key, and messageId under its own key.
     */
    public Intent createChatMessageIntent(long id, long messageId, String imageUrl, String userName ) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("forward", true);
        intent.putExtra("forwardAction", "ChatMessage");
        intent.putExtra("messageId", messageId);
        intent.putExtra("userId", id);
        intent.putExtra("imageUrl", imageUrl);
        intent.putExtra("name", userName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public Intent createChatsIntent() {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("forward", true);
        intent.putExtra("forwardAction", "Chats");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public Intent createUserJoinedIntent(long id, long userId) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("forward", true);
        intent.putExtra("forwardAction", "UserJoined");
        intent.putExtra("id", id);
        intent.putExtra("userId", userId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public Intent createBlockListIntent() {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("forward", true);
        intent.putExtra("forwardAction", "BlockList");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public Intent createRequestsIntent(long id) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("forward", true);
        intent.putExtra("forwardAction", "Requests");
        intent.putExtra("id", id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public Intent createMessageIntent(int type, String title, String message) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("forward", true);
        intent.putExtra("forwardAction", "Message");
        intent.putExtra("icon", type);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    public Intent createLetMeKnowIntent(long id, long userId) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.putExtra("forward", true);
        intent.putExtra("forwardAction", "LetMeKnow");
        intent.putExtra("id", id);
        intent.putExtra("userId", userId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    /**
     * Creating a channel whose id already exists does not add a second one, so each instance can
     * run this registration.
     */
    public NotificationHelper(Context context) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new android.app.NotificationChannel(channelId, context.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription("Dortazo notifications group");
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.canShowBadge();
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private android.app.NotificationChannel notificationChannel;
    private android.app.NotificationManager notificationManager;
    private Context context;
    private Handler handler;
    /**
     * Shared by channel creation and every builder; notifications are grouped in settings under
     * this id.
     */
    private static String channelId = "Dortazo";
}
