/*
 * Stand-in for the User Messaging Platform's forms. One ConsentInformation is kept per
 * application; the consent form, shown while consent is missing, and the privacy options form are
 * dismissed later on the main thread with consent given and no error.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;

public final class UserMessagingPlatform {
    private static Context application;
    private static ConsentInformation information;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (information == null || application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            information = new ConsentInformation();
        }
        return information;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        showPrivacyOptionsForm(activity, listener);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation consent = getConsentInformation(activity);
        AdLoadCallback.later(() -> {
            consent.consentGiven = true;
            listener.onConsentFormDismissed(null);
        });
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
