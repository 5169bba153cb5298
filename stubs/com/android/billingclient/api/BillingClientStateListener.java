/* Stand-in for Play Billing's connection listener: only the members that PlayStore uses. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
