/*
 * Stand-in for the Mobile Ads SDK's rewarded ad. Showing it earns the reward once, then dismisses
 * the ad, later on the main thread.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String unit, AdRequest request, RewardedAdLoadCallback callback) {
        AdLoadCallback.answer(unit, callback, RewardedAd::new);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        AdLoadCallback.later(() -> {
            listener.onUserEarnedReward(new RewardItem());
            callback.onAdDismissedFullScreenContent();
        });
    }

    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward(RewardItem item);
    }

    public static final class RewardItem {}
}
