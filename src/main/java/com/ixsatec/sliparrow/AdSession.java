/*
 * Manages consent, SDK startup, and loading and showing one rewarded ad and one interstitial ad
 * for GameActivity. consent() runs the consent flow, and every outcome lands in consentChanged.
 * consentChanged discards loaded ads, bumps consentVersion and starts MobileAds once requests are
 * allowed. preload then fills whichever slot is empty. reward() and stageComplete() take the ad
 * out of its slot and show it, and finished() restarts loading. Load callbacks compare the version
 * captured when their load began and drop stale results.
 */
package com.ixsatec.sliparrow;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

final class AdSession {
    private static final String REWARD_UNIT = BuildConfig.REWARD_UNIT;
    private static final String INTERSTITIAL_UNIT = BuildConfig.INTERSTITIAL_UNIT;
    /**
     * Loaded ads count as expired after 55 minutes, which is 3,300,000 ms; an ad loaded at elapsed
     * 1,000,000 ms stays fresh until just before 4,300,000 ms.
     */
    private static final long MAX_AGE = 55L * 60_000L;

    private final GameActivity game;
    private final ConsentInformation consent;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so scheduleRetry can cancel an earlier pending retry before
     * posting a new one.
     */
    private final Runnable retry = this::preload;
    private boolean initialized;
    private boolean initializing;
    private boolean consentChecked;
    private int consentVersion;
    /**
     * Set while a load is in flight, so repeated preload calls never start a second request for
     * the same slot.
     */
    private boolean loadingReward;
    private boolean loadingInterstitial;
    private boolean presenting;
    private RewardedAd reward;
    private InterstitialAd interstitial;
    /**
     * Timestamps come from elapsedRealtime and are compared by fresh; lastFullScreen stays zero
     * until a full-screen ad has finished.
     */
    private long rewardAt;
    private long interstitialAt;
    private long lastFullScreen;
    private int stages;

    AdSession(GameActivity game) {
        this.game = game;
        consent = UserMessagingPlatform.getConsentInformation(game);
    }

    /**
     * Ads can be requested only after a consent outcome has been recorded, the consent SDK allows
     * requests, and MobileAds has finished initializing.
     */
    boolean canRequest() {
        return consentChecked && consent.canRequestAds() && initialized;
    }

    boolean rewardReady() {
        return canRequest() && !presenting && reward != null && fresh(rewardAt);
    }

    boolean privacyRequired() {
        return consent.getPrivacyOptionsRequirementStatus()
            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    private boolean fresh(long loadedAt) {
        return SystemClock.elapsedRealtime() - loadedAt < MAX_AGE;
    }

    void consent() {
        // Both the success and failure paths end in consentChanged, so consentChecked becomes true
        // even when the update fails, leaving consent.canRequestAds() to decide; the form is shown
        // only when required, and its dismissal also lands in consentChanged.
        consent.requestConsentInfoUpdate(game, new ConsentRequestParameters.Builder().build(), () -> {
            if (!game.available()) return;
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(game,
                error -> consentChanged());
        }, error -> consentChanged());
    }

    void privacy() {
        if (!game.available()) return;
        if (!privacyRequired()) {
            game.notice("Privacy choices are up to date.");
            return;
        }
        UserMessagingPlatform.showPrivacyOptionsForm(game, error -> {
            if (error != null) game.notice("Privacy options could not open. Try again when connected.");
            consentChanged();
        });
    }

    private void consentChanged() {
        if (!game.available()) return;
        // A new version makes load callbacks from earlier requests ignored.
        consentVersion++;
        consentChecked = true;
        reward = null;
        interstitial = null;
        loadingReward = false;
        loadingInterstitial = false;
        // initializing stops a second consent outcome from starting MobileAds again while the
        // first startup is pending; the completion is posted to the UI thread before it sets the
        // flags and preloads.
        if (consent.canRequestAds() && !initialized && !initializing) {
            initializing = true;
            MobileAds.initialize(game, status -> game.runOnUiThread(() -> {
                initialized = true;
                initializing = false;
                preload();
            }));
        }
        // This also runs before initialization completes, in which case canRequest fails and
        // preload only republishes status.
        preload();
    }

    void preload() {
        if (!game.available()) return;
        if (!canRequest()) { game.publishStatus(); return; }
        // Captured so the callbacks below can tell whether a consent change or close happened
        // during the load.
        int version = consentVersion;
        if (reward != null && !fresh(rewardAt)) reward = null;
        // An interstitial is also dropped once the user is ad-free.
        if (interstitial != null && (!fresh(interstitialAt) || game.adFree())) interstitial = null;
        if (reward == null && !loadingReward) {
            loadingReward = true;
            RewardedAd.load(game, REWARD_UNIT, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override public void onAdLoaded(RewardedAd ad) {
                    if (version != consentVersion || !game.available()) return;
                    loadingReward = false; reward = ad; rewardAt = SystemClock.elapsedRealtime();
                    game.publishStatus();
                }
                @Override public void onAdFailedToLoad(LoadAdError error) {
                    if (version != consentVersion) return;
                    loadingReward = false; scheduleRetry();
                }
            });
        }
        // Interstitials load only after the entitlement check, so none is requested for a user
        // already known to be ad-free.
        if (interstitial == null && !loadingInterstitial && game.entitlementChecked() && !game.adFree()) {
            loadingInterstitial = true;
            InterstitialAd.load(game, INTERSTITIAL_UNIT, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override public void onAdLoaded(InterstitialAd ad) {
                    if (version != consentVersion || !game.available()) return;
                    loadingInterstitial = false;
                    // Entitlement may change during the load; the ad is kept only if the user is
                    // still not ad-free.
                    if (!game.adFree()) { interstitial = ad; interstitialAt = SystemClock.elapsedRealtime(); }
                }
                @Override public void onAdFailedToLoad(LoadAdError error) {
                    if (version != consentVersion) return;
                    loadingInterstitial = false; scheduleRetry();
                }
            });
        }
        game.publishStatus();
    }

    private void scheduleRetry() {
        if (!game.available()) return;
        // Removing the pending retry first means a failure in both slots leaves one retry, 60
        // seconds after the latest failure.
        handler.removeCallbacks(retry);
        handler.postDelayed(retry, 60_000L);
        game.publishStatus();
    }

    void reward(String kind, String id) {
        if (!game.available()) return;
        // A request needs a non-empty id of at most 150 characters and one of the four known
        // kinds; anything else gets a notice and no reward event.
        if (id == null || id.isEmpty() || id.length() > 150 ||
                !("life".equals(kind) || "skip".equals(kind) || "hint".equals(kind) || "pulse".equals(kind))) {
            game.notice("This reward request could not be read."); return;
        }
        // The page still receives a reward event with earned false and its requestId, so it can
        // settle the request.
        if (!rewardReady() || !game.hasWindowFocus()) {
            game.emit(GameActivity.event("type", "reward", "kind", kind, "requestId", id,
                "earned", false, "message", "A rewarded ad is unavailable right now."));
            preload(); return;
        }
        // The ad leaves its slot before showing, so it is never shown twice; presenting blocks
        // other full-screen ads until finished().
        RewardedAd ad = reward; reward = null; presenting = true; game.publishStatus();
        // A one-element array lets the show callback record the reward for the dismissal callback
        // to report.
        final boolean[] earned = { false };
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                game.emit(GameActivity.event("type", "reward", "kind", kind, "requestId", id,
                    "earned", earned[0],
                    "message", earned[0] ? "" : "The ad closed before a reward was earned."));
                finished();
            }
            @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                game.emit(GameActivity.event("type", "reward", "kind", kind, "requestId", id,
                    "earned", false, "message", "This ad could not play. Try again later."));
                finished();
            }
        });
        // Only the first reward callback counts.
        ad.show(game, item -> {
            if (earned[0]) return;
            earned[0] = true;
        });
    }

    void stageComplete() {
        // The counter rises on every call, even when no ad follows. An interstitial needs three
        // completed stages and two minutes since the last full-screen ad ended; a rewarded ad
        // dismissed at elapsed 500,000 ms blocks interstitials until 620,000 ms.
        stages++;
        if (!game.available() || !game.hasWindowFocus() || !canRequest() ||
                presenting || game.adFree() || !game.entitlementChecked() ||
                stages < 3 || interstitial == null ||
                (lastFullScreen != 0L &&
                 SystemClock.elapsedRealtime() - lastFullScreen < 120_000L)) return;
        // A stale interstitial is discarded and reloaded instead of shown; the stage count is
        // kept, so the next stage can show the fresh one.
        if (!fresh(interstitialAt)) {
            interstitial = null;
            preload();
            return;
        }
        InterstitialAd ad = interstitial; interstitial = null; stages = 0; presenting = true;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() { finished(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError error) { finished(); }
        });
        ad.show(game);
    }

    private void finished() {
        // Both ad types share this, so the two-minute gap counts from whichever full-screen ad
        // ended last, and the emptied slot is refilled.
        presenting = false; lastFullScreen = SystemClock.elapsedRealtime(); preload();
    }

    void close() {
        // Drops any pending retry; the version bump makes in-flight load callbacks return without
        // storing an ad.
        handler.removeCallbacksAndMessages(null);
        consentVersion++;
        interstitial = null;
        reward = null;
    }
}
