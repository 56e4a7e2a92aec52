// Stand-in for Google Play Billing Library 4 (com.android.billingclient:billing, SkuDetails API), not served here.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class AcknowledgePurchaseParams {
    private String purchaseToken;

    @NonNull
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        @NonNull
        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        @NonNull
        public AcknowledgePurchaseParams build() {
            if (purchaseToken == null) throw new IllegalArgumentException("Purchase token must be set");
            AcknowledgePurchaseParams p = new AcknowledgePurchaseParams();
            p.purchaseToken = purchaseToken;
            return p;
        }
    }
}
