// Stand-in for App Invites (com.google.android.gms:play-services-appinvite): the invitation goes out as a plain text share.
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteInvitation {

    public static final class IntentBuilder {

        private final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");

        public IntentBuilder(CharSequence title) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            if (message != null && message.length() > 100) {
                throw new IllegalArgumentException("Message must be 100 characters or fewer");
            }
            intent.putExtra(Intent.EXTRA_TEXT, message);
            return this;
        }

        // A text share has no button to carry a call-to-action label.
        public IntentBuilder setCallToActionText(CharSequence callToActionText) {
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
