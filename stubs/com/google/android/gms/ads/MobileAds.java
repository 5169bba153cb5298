/* Stand-in for the Mobile Ads SDK's start-up, which completes later on the main thread. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdLoadCallback.later(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    public static final class InitializationStatus {}
}
