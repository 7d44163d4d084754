// Stand-in for Google's App Invites AppInviteInvitation (com.google.android.gms:play-services-appinvite), written
// from the app's calls.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intent that opens the invite screen.
 */
public final class AppInviteInvitation {
    private AppInviteInvitation() {
    }

    /**
     * Collects the invitation's texts and image into an intent.
     */
    public static final class IntentBuilder {
        private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title) {
            intent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            intent.putExtra("com.google.android.gms.appinvite.CUSTOM_IMAGE", imageUri);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence callToActionText) {
            intent.putExtra("com.google.android.gms.appinvite.CALL_TO_ACTION_TEXT", callToActionText);
            return this;
        }

        /**
         * @return the intent for the invite screen
         */
        public Intent build() {
            return new Intent(intent);
        }
    }
}
