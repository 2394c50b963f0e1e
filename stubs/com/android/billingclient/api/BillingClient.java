// Stand-in for Google Play Billing (not served here): it connects, and owns no purchase unless a test records one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private boolean ready = false;
    private PurchasesUpdatedListener listener;

    /**
     * For tests only: the purchases that every later query of this product type answers with; a
     * connected client's listener hears of them, as of a purchase made in the store.
     */
    public static void setOwnedPurchasesForTest(String productType, List<Purchase> purchases) {
        owned.put(productType, purchases);
        for (BillingClient client : new ArrayList<>(connected))
            client.listener.onPurchasesUpdated(new BillingResult(0, ""), purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient();
            client.listener = listener;
            return client;
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        connected.add(this);
        listener.onBillingSetupFinished(new BillingResult(0, ""));
    }

    public void endConnection() {
        ready = false;
        connected.remove(this);
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = owned.get(params.productType);
        listener.onQueryPurchasesResponse(new BillingResult(0, ""), purchases == null ? new ArrayList<Purchase>() : new ArrayList<>(purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(0, ""));
    }

    /**
     * No store is reachable here, so no purchase can be made: BILLING_UNAVAILABLE (3).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(3, "Billing is not available on this device");
    }

    /**
     * The store offers no products here.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(new BillingResult(0, ""), new ArrayList<ProductDetails>());
    }
}
