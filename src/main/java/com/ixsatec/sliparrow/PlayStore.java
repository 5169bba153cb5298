/*
 * Tracks an ad-free subscription through Google Play Billing. The constructor loads the cached
 * flag and builds a client whose listener handles checkout results. connect and resume then query
 * owned purchases (refresh) and the monthly offer (queryOffer), and buy runs queryOffer again to
 * open checkout. Every callback is moved to the UI thread and ignored once game.available() is
 * false, so all fields change on that thread. A purchase counts only if valid accepts its state,
 * product, package and RSA signature. Valid purchases are acknowledged once per token, and the
 * outcome is cached and pushed to the game through applyEntitlement.
 */
package com.ixsatec.sliparrow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Play Billing adapter for the monthly ad-free subscription. Purchases only count
 * once their signature checks out against the app's public key.
 */
final class PlayStore {
    private static final int OK = BillingClient.BillingResponseCode.OK;
    /**
     * Base64 X.509 RSA public key used by valid and by offerReady.
     */
    private static final String PUBLIC_KEY =
        "";

    private final GameActivity game;
    private final BillingClient client;
    private final SharedPreferences prefs;
    /**
     * Tokens whose acknowledgement is still in flight, so repeated refreshes send only one request
     * per token.
     */
    private final Set<String> acknowledging = new HashSet<>();
    /**
     * True from startConnection until setup finishes or the service disconnects, so connect is not
     * entered twice.
     */
    private boolean connecting;
    /**
     * True from buy until the purchase listener runs, the launch fails or no offer is found. While
     * true, offerReady is false.
     */
    private boolean buying;
    private boolean offerAvailable;
    /**
     * Each refresh takes the next number, and any reply whose number is older is dropped.
     */
    private int queryVersion;
    /**
     * Starts from the cached preference, so ads can stay off before Play answers.
     */
    boolean adFree;
    /**
     * Set only after a successful purchase query.
     */
    boolean entitlementChecked;
    String price = "";

    PlayStore(GameActivity game) {
        this.game = game;
        prefs = game.getSharedPreferences("play", Activity.MODE_PRIVATE);
        adFree = prefs.getBoolean("ad_free", false);
        client = BillingClient.newBuilder(game)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .setListener((result, purchases) -> game.runOnUiThread(() -> {
                if (!game.available()) return;
                // Cleared for every result, including a cancel, so the player can try again.
                buying = false;
                if (result.getResponseCode() == OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // A pending purchase fails valid because its state is not PURCHASED, so it
                        // only produces a notice.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            game.notice("Payment is pending. Google Play will confirm when it succeeds.");
                        }
                        // Only grants here and never revokes. The refresh below recomputes the
                        // flag from Play.
                        if (valid(purchase)) {
                            applyEntitlement(true);
                            acknowledge(purchase);
                        }
                    }
                } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    game.notice("Google Play could not finish this purchase. You can restore it from settings.");
                }
                refresh(false);
            }))
            .build();
    }

    void connect() {
        // Does nothing while a connection is in progress, when the client is already ready, or
        // when the game is unavailable.
        if (connecting || client.isReady() || !game.available()) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                game.runOnUiThread(() -> {
                    connecting = false;
                    if (!game.available()) return;
                    if (result.getResponseCode() == OK) {
                        refresh(false);
                        queryOffer(false);
                    } else {
                        game.publishStatus();
                    }
                });
            }
            @Override public void onBillingServiceDisconnected() {
                game.runOnUiThread(() -> {
                    connecting = false;
                    // The offer is withdrawn until queryOffer succeeds again, while the
                    // entitlement and the cached flag are kept.
                    offerAvailable = false;
                    game.publishStatus();
                });
            }
        });
    }

    void resume() {
        if (client.isReady()) {
            refresh(false);
            queryOffer(false);
        } else {
            connect();
        }
    }

    /**
     * When the client is not ready, the player is told to tap again and a connection is started.
     * The restore itself is not queued.
     */
    void restore() {
        if (client.isReady()) refresh(true);
        else {
            game.notice("Reconnect to Google Play, then tap Restore again.");
            connect();
        }
    }

    /**
     * adFree becomes true if any valid purchase is found and false otherwise, so a lapsed
     * subscription turns ads back on. A failed query leaves adFree unchanged.
     */
    private void refresh(boolean notifyPlayer) {
        // For example, two quick refreshes take versions 4 and 5. A late reply for 4 then sees
        // queryVersion 5 and is ignored.
        int version = ++queryVersion;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build();
        client.queryPurchasesAsync(params, (result, purchases) -> game.runOnUiThread(() -> {
            if (!game.available() || version != queryVersion) return;
            if (result.getResponseCode() != OK) {
                if (notifyPlayer) game.notice("Google Play could not check purchases. Try again when connected.");
                return;
            }
            boolean found = false;
            for (Purchase purchase : purchases) {
                if (valid(purchase)) {
                    found = true;
                    acknowledge(purchase);
                }
            }
            entitlementChecked = true;
            applyEntitlement(found);
            if (notifyPlayer) {
                game.notice(found ? "Your ad-free subscription is active."
                    : "Google Play found no active subscription.");
            }
        }));
    }

    private void applyEntitlement(boolean active) {
        adFree = active;
        // apply writes in the background, and the constructor reads the value back on the next
        // launch.
        prefs.edit().putBoolean("ad_free", active).apply();
        game.entitlementChanged();
    }

    /**
     * Checks the cheap conditions first, then verifies a SHA1withRSA signature over the exact
     * bytes of the original JSON. Any decoding or crypto error yields false.
     */
    private boolean valid(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
            || !purchase.getProducts().contains("driftline_plus")
            || !game.getPackageName().equals(purchase.getPackageName())
            || purchase.getPurchaseToken().isEmpty()
            || PUBLIC_KEY.isEmpty()) return false;
        try {
            byte[] key = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(key)));
            signer.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signer.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            return false;
        }
    }

    private void acknowledge(Purchase purchase) {
        // Set.add returns false when the token is already pending, which prevents a duplicate
        // request.
        if (purchase.isAcknowledged() || !acknowledging.add(purchase.getPurchaseToken())) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken()).build();
        client.acknowledgePurchase(params, result -> game.runOnUiThread(() -> {
            // The token is removed on any outcome, so a later refresh can retry a failed
            // acknowledgement.
            acknowledging.remove(purchase.getPurchaseToken());
            if (result.getResponseCode() != OK && game.available()) {
                game.notice("Google Play will retry payment acknowledgement when you return to the game.");
            }
        }));
    }

    boolean offerReady() {
        return client.isReady() && offerAvailable && !PUBLIC_KEY.isEmpty() && !buying;
    }

    void buy() {
        // A player who is already entitled gets only a notice. When the offer is not ready, resume
        // reconnects or reloads it.
        if (adFree) { game.notice("Your ad-free subscription is active."); return; }
        if (!offerReady()) {
            game.notice("The subscription is unavailable in Google Play right now.");
            resume();
            return;
        }
        buying = true;
        // buying is set and published before the async query, so the UI can block a second tap.
        game.publishStatus();
        queryOffer(true);
    }

    /**
     * Looks for the "monthly" base plan without an extra offer (offerId null). Its last pricing
     * phase, the recurring price after any intro phase, must be P1M and recur forever. The first
     * match sets offerAvailable and price, and opens checkout when launch is true.
     */
    private void queryOffer(boolean launch) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(BuildConfig.SUBSCRIPTION_ID)
            .setProductType(BillingClient.ProductType.SUBS).build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(product)).build();
        client.queryProductDetailsAsync(params, (result, found) -> game.runOnUiThread(() -> {
            if (!game.available()) return;
            // Reset before scanning, so a failed or empty reply withdraws both the offer and the
            // price.
            offerAvailable = false;
            price = "";
            if (result.getResponseCode() == OK) {
                for (ProductDetails details : found.getProductDetailsList()) {
                    List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                    if (offers == null) continue;
                    for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                        if (BuildConfig.BASE_PLAN.equals(offer.getBasePlanId())
                            && offer.getOfferId() == null) {
                            List<ProductDetails.PricingPhase> phases =
                                offer.getPricingPhases().getPricingPhaseList();
                            if (phases.isEmpty()) continue;
                            ProductDetails.PricingPhase phase = phases.get(phases.size() - 1);
                            if (!"P1M".equals(phase.getBillingPeriod())
                                || phase.getRecurrenceMode()
                                    != ProductDetails.RecurrenceMode.INFINITE_RECURRING) continue;
                            offerAvailable = true;
                            price = phase.getFormattedPrice();
                            if (launch) launchPurchase(details, offer.getOfferToken());
                            game.publishStatus();
                            return;
                        }
                    }
                }
            }
            // A buy attempt that found no matching plan clears buying so the player can retry.
            if (launch) {
                buying = false;
                game.notice("This monthly plan is unavailable for your Play account.");
            }
            game.publishStatus();
        }));
    }

    private void launchPurchase(ProductDetails details, String offerToken) {
        BillingFlowParams.ProductDetailsParams selected = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details).setOfferToken(offerToken).build();
        BillingResult launch = client.launchBillingFlow(game, BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(selected)).build());
        // On a successful launch, buying stays true until the purchase listener runs.
        if (launch.getResponseCode() != OK) {
            buying = false;
            game.notice("Google Play could not open checkout. Try again later.");
        }
    }

    void close() {
        client.endConnection();
    }
}
