// Stands in for Google Play Billing's purchase record. The constructor is package-private: only
// test code in this package creates one, so the stand-in store owns nothing unless a test says so.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private final String orderId;
    private final List<String> products;
    private final String purchaseToken;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean acknowledged;

    Purchase(String orderId, List<String> products, String purchaseToken, int purchaseState, long purchaseTime, boolean acknowledged) {
        this.orderId = orderId;
        this.products = List.copyOf(products);
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    Purchase acknowledged() { return new Purchase(orderId, products, purchaseToken, purchaseState, purchaseTime, true); }

    public String getOrderId() { return orderId; }
    public List<String> getProducts() { return products; }
    public String getPurchaseToken() { return purchaseToken; }
    public int getPurchaseState() { return purchaseState; }
    public long getPurchaseTime() { return purchaseTime; }
    public boolean isAcknowledged() { return acknowledged; }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() { }
    }
}
