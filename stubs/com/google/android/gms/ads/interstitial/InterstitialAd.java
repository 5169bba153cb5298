/* Stand-in for the Mobile Ads SDK's interstitial ad; showing it dismisses it later on the main thread. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
        AdLoadCallback.answer(unit, callback, InterstitialAd::new);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        AdLoadCallback.later(() -> callback.onAdDismissedFullScreenContent());
    }
}
