/*
 * Builds a top-of-screen window over other apps for one phone number and keeps it in step with a
 * lookup. The constructor inflates the layout, shows a searching label with the number in
 * international format, and wires the two taps. show and hide add and remove the view through the
 * WindowManager, guarded by the showing flag, and hideAfter schedules hide on a main-thread
 * handler. setMatches or showError then replace the placeholder text. A tap passes the match list
 * to DetailsActivity, building a one-entry list from the number when no match arrived.
 */
package com.dortazo.app.callerInformation;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.DetailsActivity;
import com.dortazo.app.R;
import com.dortazo.app.models.Match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Caller-ID window drawn over other apps for a looked-up number. It shows the best match's name
 * and number; a tap opens DetailsActivity with the matches, and the close button removes it.
 */
public class CallerInfoOverlay {
    /**
     * Used for system services, string lookups and starting DetailsActivity.
     */
    private Context context;
    private WindowManager windowManager;
    private View view;
    private TextView nameText, numberText, statusText;
    private ArrayList<Match> matches;
    private Phonenumber.PhoneNumber number;
    /**
     * True only between addView and the matching removeView, so the view is never added twice or
     * removed when absent.
     */
    private boolean showing = false;
    private boolean incomingCall;
    /**
     * Bound to the main looper, so hideRunnable runs on the UI thread whichever thread calls
     * hideAfter.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One shared instance, so removeCallbacks can cancel a pending delayed hide.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public CallerInfoOverlay(Context context, Phonenumber.PhoneNumber number, boolean incomingCall) {
        this.context = context;
        this.incomingCall = incomingCall;
        this.number = number;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        view = LayoutInflater.from(context).inflate(R.layout.caller_info_overlay, null);
        nameText = (TextView) view.findViewById(R.id.txtName);
        numberText = (TextView) view.findViewById(R.id.txtNumber);
        statusText = (TextView) view.findViewById(R.id.txtStatus);

        nameText.setText(R.string.searching);
        numberText.setText(PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetails();
            }
        });
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        // A pending delayed hide is cancelled even when the overlay is already up, so calling show
        // after hideAfter keeps it on screen.
        handler.removeCallbacks(hideRunnable);
        if (showing) {
            return;
        }

        // From Android O, TYPE_APPLICATION_OVERLAY is the window type for drawing over other apps;
        // older releases use TYPE_PHONE.
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Full width and content height. Not focusable, so key input still goes to the app
        // underneath. The translucent format lets transparent parts of the layout show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;

        windowManager.addView(view, params);
        showing = true;
    }

    public void hide() {
        handler.removeCallbacks(hideRunnable);
        if (!showing) {
            return;
        }
        windowManager.removeView(view);
        showing = false;
    }

    public void hideAfter(long delayMillis) {
        // Any earlier hide is dropped first, so only the latest delay counts: hideAfter(5000)
        // followed by hideAfter(1000) hides after one second.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delayMillis);
    }

    /**
     * The first match is the best one.
     */
    public void setMatches(List<Match> matches) {
        // Copied into an ArrayList because openDetails passes it to putParcelableArrayListExtra.
        // An empty list leaves the searching text and the status line as they are.
        this.matches = new ArrayList<>(matches);
        if (this.matches.isEmpty()) {
            return;
        }

        Match match = this.matches.get(0);
        // A null or empty name falls back to the unkown string; a null match number keeps the
        // formatted lookup number.
        nameText.setText((match.name != null && match.name.length() > 0) ? match.name : context.getString(R.string.unkown));
        if (match.number != null) {
            numberText.setText(match.number);
        }
        statusText.setVisibility(View.GONE);
    }

    public void showError(String title, String message) {
        nameText.setText(title);
        statusText.setText(message);
        // The status line is shown only for a non-null, non-empty message.
        statusText.setVisibility((message != null && message.length() > 0) ? View.VISIBLE : View.GONE);
    }

    private void openDetails() {
        // DetailsActivity needs at least one match: a number no one has is one unnamed match.
        if (matches == null || matches.isEmpty()) {
            Match unknown = new Match();
            // E164 form of the looked-up number, since no match supplied one.
            unknown.number = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            matches = new ArrayList<>(Collections.singletonList(unknown));
        }

        Intent intent = new Intent(context, DetailsActivity.class);
        intent.putParcelableArrayListExtra("matches", matches);
        intent.putExtra("incomingCall", incomingCall);
        // Needed because the context may not be an activity, and starting an activity from outside
        // one requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The overlay is removed once the details screen has been started.
        hide();
    }
}
