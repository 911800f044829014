// Stands in for Google Play Billing's client. It connects at once, answers product queries from
// stubs/data/billing-catalog.json and owns no purchases: every billing flow ends without one, so
// the app stays unpaid. Only test code in this package can fill the owned list. Callbacks arrive
// on the main looper, as the real client delivers them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public final class BillingClient {
    /** Purchases the store holds for this app; empty unless a test in this package fills it. */
    static final List<Purchase> owned = new CopyOnWriteArrayList<>();
    private static List<ProductDetails> catalog;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }
    public boolean isReady() { return ready; }
    public void endConnection() { ready = false; }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Setup always succeeds and onBillingServiceDisconnected is never called; the real client
        // can report a failed setup and, later, a lost connection.
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails d = find(p.productId);
            if (d != null && d.productType.equals(p.productType)) found.add(d);
        }
        BillingResult r = status();
        List<ProductDetails> out = ready ? found : List.of();
        main.post(() -> l.onProductDetailsResponse(r, out));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : owned) {
            // A purchase gets its type from the catalog entry of its first product, so a purchase
            // whose product the catalog lacks is never listed; the real client needs no catalog to
            // list purchases.
            ProductDetails d = p.getProducts().isEmpty() ? null : find(p.getProducts().get(0));
            if (d != null && d.productType.equals(params.productType)) found.add(p);
        }
        BillingResult r = status();
        List<Purchase> out = ready ? found : List.of();
        main.post(() -> l.onQueryPurchasesResponse(r, out));
    }

    /** Shows no purchase screen: the flow ends as if the user backed out, or reports an item already owned. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return status();
        String productId = params.productDetailsParams.get(0).productDetails.getProductId();
        boolean have = false;
        for (Purchase p : owned) have |= p.getProducts().contains(productId);
        BillingResult outcome = have ? result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned")
                : result(BillingResponseCode.USER_CANCELED, "Purchase not completed");
        main.post(() -> listener.onPurchasesUpdated(outcome, null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        BillingResult r = status();
        if (ready) {
            r = result(BillingResponseCode.ITEM_NOT_OWNED, "Purchase not owned");
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                    owned.set(i, owned.get(i).acknowledged());
                    r = result(BillingResponseCode.OK, "");
                }
            }
        }
        BillingResult done = r;
        main.post(() -> l.onAcknowledgePurchaseResponse(done));
    }

    private static synchronized ProductDetails find(String productId) {
        if (catalog == null) {
            // The catalog is read once from the classpath rather than fetched from Play; if the
            // file is missing or unreadable, the calling query throws IllegalStateException
            // instead of reporting through its listener.
            try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalog.json")) {
                JSONArray a = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                List<ProductDetails> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) list.add(new ProductDetails(a.getJSONObject(i)));
                catalog = list;
            } catch (Exception e) {
                throw new IllegalStateException("billing-catalog.json unreadable", e);
            }
        }
        for (ProductDetails d : catalog) if (d.getProductId().equals(productId)) return d;
        return null;
    }

    private BillingResult status() {
        return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() { }

        public Builder enablePendingPurchases() { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() { }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() { }
    }
}
