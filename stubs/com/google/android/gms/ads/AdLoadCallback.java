/*
 * Stand-in for the Mobile Ads SDK's load callback. answer is the stand-in's ad server: later, on
 * the main thread, a load with an empty ad unit id fails and any other load gives an ad.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {}
    public void onAdFailedToLoad(LoadAdError error) {}

    /** Posts a runnable to the main thread, as the SDK's callbacks arrive there. */
    public static void later(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    public static <T> void answer(String unit, AdLoadCallback<T> callback, Supplier<T> ad) {
        later(() -> {
            if (unit == null || unit.isEmpty()) callback.onAdFailedToLoad(new LoadAdError());
            else callback.onAdLoaded(ad.get());
        });
    }
}
