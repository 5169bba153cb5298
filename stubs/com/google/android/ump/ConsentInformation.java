/*
 * Stand-in for the User Messaging Platform's consent information, which no registry here serves.
 * Consent applies to every user here: the update succeeds later on the main thread and makes the
 * privacy options required, and ads may be requested once the consent form has given consent.
 */
package com.google.android.ump;

import android.app.Activity;

import com.google.android.gms.ads.AdLoadCallback;

public final class ConsentInformation {
    private PrivacyOptionsRequirementStatus privacy = PrivacyOptionsRequirementStatus.UNKNOWN;
    boolean consentGiven;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        AdLoadCallback.later(() -> {
            privacy = PrivacyOptionsRequirementStatus.REQUIRED;
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return consentGiven;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacy;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
