// Stand-in for Google Play Billing (not served here): a product offered by the store, which offers none here.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    private List<SubscriptionOfferDetails> subscriptionOfferDetails;

    private ProductDetails() {
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class SubscriptionOfferDetails {
        private String offerToken;

        private SubscriptionOfferDetails() {
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
