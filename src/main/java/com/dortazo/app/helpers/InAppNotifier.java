/*
 * Shows one banner at a time inside a caller-supplied ViewGroup, with a slide-in, a short
 * vibration and a timed slide-out. showMessage and showMessageWithAction inflate the banner
 * layout, tag it 0, give it the default 3000 ms duration and pass it to display. display either
 * replaces the visible banner in place or shows a fresh one. scheduleDismiss keeps a single
 * Handler timer whose callback checks currentMessage before removing anything. All calls touch
 * views and the timer posts to the main looper, so callers are expected to be on the main thread.
 */
package com.dortazo.app.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortazo.app.R;

public class InAppNotifier {
    /**
     * The inflater and vibrator come from the given context. container may be null, and every show
     * call then does nothing until setContainer supplies one.
     */
    public InAppNotifier(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
        this.inflater = LayoutInflater.from(this.context);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    /**
     * type selects colours and icon in createTypedView from 0, 1, 2 or 3; any other value keeps
     * the layout's own styling. A null message produces no view, so nothing is shown.
     */
    public void showMessage(int type, String title, String message) {
        if(container == null)
            return;
        View view = createTypedView(type, title, message);
        if(view == null)
            return;
        view.setTag(0);
        NotificationMessage notificationMessage = new NotificationMessage();
        notificationMessage.view = view;
        notificationMessage.intent = null;
        notificationMessage.tag = 0;
        notificationMessage.duration = displayDuration;
        display(notificationMessage);
    }

    /**
     * The listener handles taps on the whole banner; because intent stays null, display adds no
     * tap handler of its own. A null or empty avatarUrl keeps the placeholder picture.
     */
    public void showMessageWithAction(String avatarUrl, String title, String message, OnClickListener listener) {
        if(container == null)
            return;
        View view = createAvatarView(avatarUrl, title, message);
        if(view == null)
            return;
        view.setTag(0);
        NotificationMessage notificationMessage = new NotificationMessage();
        notificationMessage.view = view;
        notificationMessage.intent = null;
        notificationMessage.tag = 0;
        notificationMessage.duration = displayDuration;
        if(listener != null) {
            view.setOnClickListener(listener);
        }
        display(notificationMessage);
    }

    public void display(final NotificationMessage message) {
        if (message == null || container == null)
            return;
        // Every banner carries tag 0, so any message that arrives while one is on screen takes the
        // update branch. Example: a banner is shown at 0 ms and a second arrives at 1000 ms. The
        // new view is swapped in, and the running timer still fires at 3000 ms. It sees
        // refreshPending and re-arms for another 3000 ms, so the second banner leaves at about
        // 6000 ms.
        View view = container.findViewWithTag(message.tag);
        if (view != null && currentMessage != null) {
            currentMessage.refreshPending = true;
            currentMessage.remainingDuration = message.remainingDuration;
            currentMessage.duration = message.duration;
            currentMessage.view = message.view;

            // Only the view is swapped on this path: there is no slide-in, no vibration and no new
            // timer, and the new message's intent is not attached.
            container.removeView(view);
            container.addView(currentMessage.view);
            view.invalidate();
            container.invalidate();
        } else {
            currentMessage = message;
            // Clears every child of the container, not only earlier banners, before adding the new
            // one.
            container.removeAllViews();
            container.addView(message.view);
            animateIn(currentMessage.view);
            vibrator.vibrate(300);
            if(context == null) {
                return;
            }
            if(message.intent  != null) {
                message.view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(message.intent);
                        dismissByTag(message.tag);
                    }
                });
            }
            scheduleDismiss(message, message.duration);
        }
    }

    /**
     * Removing all callbacks first keeps at most one dismiss timer alive, so each new banner
     * cancels the previous banner's timer. The runnable ignores a message that is no longer
     * current and re-arms once for each pending refresh. Otherwise it clears currentMessage and
     * slides the tagged view out.
     */
    public void scheduleDismiss(final NotificationMessage message, int duration) {
        if(message == null || message.view == null) {
            return;
        }
        if(dismissHandler != null) {
            dismissHandler.removeCallbacksAndMessages(null);
        }
        dismissHandler = new Handler(context.getMainLooper());
        dismissHandler.postDelayed(new Runnable() {
            public void run() {
                if(currentMessage == null || currentMessage != message) {
                    return;
                }

                if(currentMessage.refreshPending) {
                    message.refreshPending = false;
                    scheduleDismiss(message, message.remainingDuration);
                } else {
                    currentMessage = null;
                    dismissByTag(message.tag);
                }
            }
        }, message.duration);
    }

    private void animateIn(View view) {
        if(view != null) {
            // Slides from 200 px above down by the view's current height over 500 ms; fillAfter
            // keeps the final position after the animation ends.
            TranslateAnimation anim = new TranslateAnimation(0, 0, -200, view.getHeight());
            anim.setDuration(500);
            anim.setFillAfter(true);
            view.setAnimation(anim);
        }
    }

    private void animateOut(final View view) {
        if(view != null) {
            // Slides 200 px up over 500 ms and removes the view when the animation ends; the
            // invalidate calls trigger the redraw that starts the attached animation.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -200);
            anim.setDuration(500);
            anim.setFillAfter(false);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation)
                {
                    if(container != null && view != null)
                        container.removeView(view);
                }
            });
            view.setAnimation(anim);
            view.invalidate();
            container.invalidate();
        }
    }

    /**
     * Per-banner state. refreshPending and remainingDuration are written only by display's update
     * path and read only by the dismiss timer.
     */
    private class NotificationMessage
    {
        public View view;
        public Intent intent;
        public int tag;
        public int duration;
        public boolean refreshPending;
        public int remainingDuration;
    }

    /**
     * Requires container to be non-null; a missing view, such as one already closed, is ignored.
     */
    private void dismissByTag(Object tag)
    {
        View view = container.findViewWithTag(tag);

        if(view != null)
        {
            animateOut(view);
        }
    }

    private View createTypedView(int messageType, String title, String message) {
        if(inflater != null && message != null) {
            View view = inflater.inflate(R.layout.notification_msg, null);
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));

            ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
            ImageView btnClose = (ImageView) view.findViewById(R.id.btnClose);

            if(messageType == 0) {
                txtTitle.setTextColor(ContextCompat.getColor(context, R.color.primaryColor));
                txtMessage.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                imgIcon.setImageResource(R.drawable.ic_check_primary);
            } else if(messageType == 1) {
                txtTitle.setTextColor(ContextCompat.getColor(context, R.color.cancelColor));
                txtMessage.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                imgIcon.setImageResource(R.drawable.ic_clear_primary);
            } else if(messageType == 2) {
                txtTitle.setTextColor(ContextCompat.getColor(context, R.color.primaryColor));
                txtMessage.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                imgIcon.setImageResource(R.drawable.ic_warning_primary);
            } else if(messageType == 3) {
                txtTitle.setTextColor(ContextCompat.getColor(context, R.color.accentAltColor2));
                txtMessage.setTextColor(ContextCompat.getColor(context, R.color.accentAltColor2));
                imgIcon.setImageResource(R.drawable.anonymous_profile_pic);
            }
            txtTitle.setText(title);
            txtMessage.setText(message);
            btnClose.setOnClickListener(closeClickListener);
            return view;
        }

        return null;
    }

    private View createAvatarView(String imgUrl, String title, String message) {
        if (inflater != null && message != null) {
            View view = inflater.inflate(R.layout.notification_msg, null);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
            ImageView btnClose = (ImageView) view.findViewById(R.id.btnClose);

            view.setBackgroundColor(ContextCompat.getColor(context, R.color.defaultBackground));
            imgIcon.setImageResource(R.drawable.anonymous_profile_pic);
            txtTitle.setTextColor(ContextCompat.getColor(context, R.color.primaryColor));
            txtMessage.setTextColor(ContextCompat.getColor(context, R.color.baseText));

            txtTitle.setText(title);
            txtMessage.setText(message);

            if(imgUrl != null && !imgUrl.equals("")) {
                // Loads through Glide's generated ImageLoader API. The anonymous picture shows
                // while loading and stays if the load fails.
                ImageLoader.with(context)
                        .load(imgUrl)
                        .placeholder(R.drawable.anonymous_profile_pic)
                        .error(R.drawable.anonymous_profile_pic)
                        .into(imgIcon);
            }
            btnClose.setOnClickListener(closeClickListener);
            return view;
        }

        return null;
    }

    /**
     * Closing only animates the current view out. currentMessage stays set, so its timer still
     * fires later and finds no tagged view to remove.
     */
    private OnClickListener closeClickListener = new OnClickListener() {
        public void onClick(View view) {
            if(currentMessage != null && currentMessage.view != null) {
                animateOut(currentMessage.view);
            }
        }
    };

    private Handler dismissHandler;
    private int displayDuration = 3000;

    private Context context;
    private Vibrator vibrator;
    private LayoutInflater inflater;
    private ViewGroup container;

    private NotificationMessage currentMessage;
}
