/*
 * Stand-in for Play Billing's Purchase, read from its JSON as Play hands it over: packageName,
 * productIds, purchaseToken, purchaseState (a PurchaseState value) and acknowledged.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds none of Play Billing's order id, purchase time, quantity or account identifiers; only the
 * getters below exist.
 */
public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject fields;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        fields = new JSONObject(originalJson);
    }

    public int getPurchaseState() { return fields.optInt("purchaseState"); }
    public String getPackageName() { return fields.optString("packageName"); }
    public String getPurchaseToken() { return fields.optString("purchaseToken"); }
    public boolean isAcknowledged() { return fields.optBoolean("acknowledged"); }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = fields.optJSONArray("productIds");
        for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        return products;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
