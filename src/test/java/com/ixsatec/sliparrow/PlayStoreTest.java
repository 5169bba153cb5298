/*
 * Tests the subscription flows through the bridge against BillingClient, whose static purchases
 * and products lists are set before launch and read as the store's answers. The tests expect that,
 * while the purchase check has no key, nothing counts as ad-free and billing never becomes ready,
 * whatever purchases are given. Results are read from the page's status events and notices.
 */
package com.ixsatec.sliparrow;

import static com.ixsatec.sliparrow.Launcher.bridge;
import static com.ixsatec.sliparrow.Launcher.events;
import static com.ixsatec.sliparrow.Launcher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.RecurrenceMode;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreTest {
    private ActivityController<GameActivity> controller;

    @After public void close() {
        controller.pause().stop().destroy();
        // The lists are static and shared by every test, so they are emptied after each test.
        BillingClient.purchases.clear();
        BillingClient.products.clear();
    }

    private GameActivity.Bridge launch() {
        controller = Launcher.start();
        idle();
        return (GameActivity.Bridge) bridge(controller.get());
    }

    private JSONObject lastStatus() {
        List<JSONObject> statuses = events(controller.get()).ofType("status");
        return statuses.get(statuses.size() - 1);
    }

    private List<String> notices() {
        return events(controller.get()).notices();
    }

    @Test public void subscribeIsUnavailableWhileThePurchaseCheckHasNoKey() throws Exception {
        GameActivity.Bridge bridge = launch();
        bridge.subscribe();
        idle();
        // subscribe gives exactly one notice and leaves the status neither ad-free nor
        // billing-ready.
        assertEquals(Collections.singletonList("The subscription is unavailable in Google Play right now."), notices());
        assertFalse(lastStatus().getBoolean("adFree"));
        assertFalse(lastStatus().getBoolean("billingReady"));
    }

    @Test public void restoreFindsNoActiveSubscription() {
        GameActivity.Bridge bridge = launch();
        bridge.restore();
        idle();
        assertEquals(Collections.singletonList("Google Play found no active subscription."), notices());
    }

    @Test public void restoreBeforeTheClientIsReadyAsksToReconnect() {
        // The activity is only created, so the billing client is not ready yet.
        controller = Robolectric.buildActivity(GameActivity.class).create();
        ((GameActivity.Bridge) bridge(controller.get())).restore();
        assertEquals(Collections.singletonList("Reconnect to Google Play, then tap Restore again."), notices());
    }

    @Test public void manageSubscriptionOpensPlaysSubscriptionsPage() {
        GameActivity.Bridge bridge = launch();
        bridge.manageSubscription();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The link names the product driftline_plus and the app's package.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=driftline_plus&package=com.ixsatec.sliparrow",
            opened.getDataString());
    }

    @Test public void aGivenPurchaseStillDoesNotCountWithoutTheKey() throws Exception {
        // A purchased, acknowledged purchase with a signature, which restore still does not count.
        BillingClient.purchases.add(new Purchase("{\"packageName\":\"com.ixsatec.sliparrow\","
            + "\"productIds\":[\"driftline_plus\"],\"purchaseToken\":\"token\",\"purchaseState\":"
            + Purchase.PurchaseState.PURCHASED + ",\"acknowledged\":true}", "c2lnbmF0dXJl"));
        GameActivity.Bridge bridge = launch();
        bridge.restore();
        idle();
        assertEquals(Collections.singletonList("Google Play found no active subscription."), notices());
        assertFalse(lastStatus().getBoolean("adFree"));
    }

    private static SubscriptionOfferDetails plan(String basePlan, String offerId, PricingPhase... phases) {
        return new SubscriptionOfferDetails(basePlan, offerId, "offer-token", Arrays.asList(phases));
    }

    @Test public void onlyTheMonthlyBasePlanThatRecursForeverGivesAPrice() throws Exception {
        PricingPhase monthly = new PricingPhase("$2.99", "P1M", RecurrenceMode.INFINITE_RECURRING);
        // The first product has no offers, and none of the second product's plans qualifies: the
        // first is yearly, the second has an offer id, the third has no phases, the fourth adds a
        // yearly phase after the monthly one, and the fifth recurs only a finite number of times.
        BillingClient.products.add(new ProductDetails(null));
        BillingClient.products.add(new ProductDetails(Arrays.asList(
            plan("yearly", null, new PricingPhase("$19.99", "P1Y", RecurrenceMode.INFINITE_RECURRING)),
            plan("monthly", "intro", monthly),
            plan("monthly", null),
            plan("monthly", null, monthly, new PricingPhase("$1.99", "P1Y", RecurrenceMode.INFINITE_RECURRING)),
            plan("monthly", null, new PricingPhase("$0.99", "P1M", RecurrenceMode.FINITE_RECURRING)))));
        GameActivity.Bridge bridge = launch();
        assertEquals("", lastStatus().getString("price"));

        BillingClient.products.add(new ProductDetails(Collections.singletonList(
            plan("monthly", null, new PricingPhase("Free", "P1W", RecurrenceMode.FINITE_RECURRING), monthly))));
        bridge.subscribe();
        idle();
        assertEquals("$2.99", lastStatus().getString("price"));
        // Even with a price, billing stays not ready.
        assertFalse(lastStatus().getBoolean("billingReady"));
    }

    @Test public void aReplyFromAnEarlierRefreshIsIgnored() {
        GameActivity.Bridge bridge = launch();
        bridge.restore();
        // Both refreshes start before the looper runs, and only the later reply gives a notice.
        bridge.restore();
        idle();
        assertEquals(Collections.singletonList("Google Play found no active subscription."), notices());
    }

    @Test public void theCachedAdFreeFlagIsReadAtStart() throws Exception {
        // The cached flag in the "play" preferences makes the first status ad-free, and the check
        // that follows turns it off.
        RuntimeEnvironment.getApplication().getSharedPreferences("play", Activity.MODE_PRIVATE)
            .edit().putBoolean("ad_free", true).commit();
        launch();
        assertTrue(events(controller.get()).ofType("status").get(0).getBoolean("adFree"));
        assertFalse(lastStatus().getBoolean("adFree"));
    }
}
