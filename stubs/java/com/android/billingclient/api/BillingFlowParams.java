// Stands in for Google Play Billing's purchase-flow parameters.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParams;

    private BillingFlowParams(List<ProductDetailsParams> list) { this.productDetailsParams = list; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> list = List.of();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { this.list = List.copyOf(list); return this; }
        public BillingFlowParams build() { return new BillingFlowParams(list); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails details, String offerToken) { this.productDetails = details; this.offerToken = offerToken; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails details) { this.productDetails = details; return this; }
            public Builder setOfferToken(String offerToken) { this.offerToken = offerToken; return this; }
            /**
             * Builds even when no product details were set; the real builder throws
             * IllegalArgumentException in that case.
             */
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails, offerToken); }
        }
    }
}
