/*
 * Wraps a Google Play Billing client for a Capacitor plugin: it connects lazily, queries
 * subscription and one-time product details, launches the subscription purchase flow, and keeps a
 * cache of purchases keyed by purchase token. Every Play operation first passes ensureReady, which
 * starts a connection through init when the client is not ready and fails that one call with a
 * purchaseFailed event. The client, the connection flags and the queued reconnect task are guarded
 * by billingLock, and init, destroy and scheduleReconnect do their work on the main looper.
 * Results and state changes go out through the EventSink as purchaseEvent payloads told apart by
 * their type field, while getProducts and sync also report through optional callbacks. A setup
 * failure or a disconnect schedules init again with exponential backoff, up to ten times.
 */
package com.taltaria.calnorio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Simple facade for Google Play Billing.
 *
 * Goals:
 * - No crashes due to null/uninitialized billingClient
 * - Safe initialization guard (won't throw if called back-to-back)
 * - Auto-reconnect if disconnected
 * - Emits events for UI updates
 */
public class Purchases implements PurchasesUpdatedListener {
    /**
     * Receives every event this class produces; all emitters here use the single name
     * purchaseEvent and put the kind of event in the type field of the data.
     */
    public interface EventSink {
        void emit(String eventName, JSObject data);
    }

    /**
     * Used for the application context when the client is built, as the host of the billing flow,
     * and to start the manage-subscriptions screen.
     */
    private final Activity activity;
    private final EventSink eventSink;

    // Main-thread handler for emitting and scheduling reconnect
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // State
    private BillingClient billingClient;

    // Purchases storage
    // purchaseToken -> Purchase (latest known)
    private final Map<String, Purchase> purchaseByToken = new HashMap<>();

    // Concurrency / lifecycle guards
    private final Object billingLock = new Object();
    /**
     * Set while startConnection is outstanding so that init, ensureReady and scheduleReconnect do
     * not start a second connection; cleared when setup finishes, when the service disconnects, or
     * by destroy.
     */
    private volatile boolean isConnecting = false;
    private volatile boolean isConnected = false;

    // Reconnect/backoff
    private int reconnectAttempt = 0;
    /**
     * After ten scheduled reconnects without a reset, scheduleReconnect gives up; the counter
     * returns to zero only when init or scheduleReconnect finds a ready client, when setup
     * succeeds, or in destroy.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;
    /**
     * The delayed init currently queued on mainHandler; it is kept so it can be removed before a
     * new one is queued or once the client turns out to be connected.
     */
    private Runnable reconnectRunnable = null;

    public Purchases(Activity activity, EventSink eventSink) {
        this.activity = activity;
        this.eventSink = eventSink;
    }

    // --------------------------
    // Conversion helpers
    // --------------------------

    /**
     * Converts ProductDetails to a JSObject for consumption by JavaScript.
     * @param productDetails the ProductDetails object from Google Play Billing.
     * @param productType "SUBS" or "INAPP"
     * @return JSObject representing the product details.
     */
    private JSObject productDetailsToJson(ProductDetails productDetails, String productType) {
        // productType is the uppercase label written to the output, not the lowercase Play type
        // used for queries; any value other than INAPP is treated as a subscription.
        JSObject json = new JSObject();
        json.put("productId", productDetails.getProductId());
        json.put("productType", productType);
        json.put("title", productDetails.getTitle());
        json.put("description", productDetails.getDescription());

        // Subscriptions vs one-time products are modeled differently
        if ("INAPP".equals(productType)) {
            // When no one-time offer details are present, the oneTimeOffer key is left out instead
            // of being set to null.
            ProductDetails.OneTimePurchaseOfferDetails oneTimeDetails =
                    productDetails.getOneTimePurchaseOfferDetails();
            if (oneTimeDetails != null) {
                JSObject oneTimeOfferJson = new JSObject();
                oneTimeOfferJson.put("formattedPrice", oneTimeDetails.getFormattedPrice());
                // Play reports amounts in micros of the currency unit, so 1990000 means 1.99 in
                // priceCurrencyCode.
                oneTimeOfferJson.put("priceAmountMicros", oneTimeDetails.getPriceAmountMicros());
                oneTimeOfferJson.put("priceCurrencyCode", oneTimeDetails.getPriceCurrencyCode());
                json.put("oneTimeOffer", oneTimeOfferJson);
            }
        } else {
            // For SUBS - handle subscription offers
            if (productDetails.getSubscriptionOfferDetails() != null) {
                // Each subscription offer becomes one entry carrying its token, base plan, offer
                // id, tags and pricing phases, in the order Play returns them.
                JSArray offersArray = new JSArray();
                for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                    JSObject offerJson = new JSObject();
                    offerJson.put("offerToken", offer.getOfferToken());
                    offerJson.put("basePlanId", offer.getBasePlanId());
                    offerJson.put("offerId", offer.getOfferId());

                    // Get tags - these might contain offer information
                    List<String> tags = offer.getOfferTags();
                    // A null tag list leaves the tags key out of that offer.
                    if (tags != null) {
                        JSArray tagsArray = new JSArray();
                        for (String tag : tags) {
                            tagsArray.put(tag);
                        }
                        offerJson.put("tags", tagsArray);
                    }

                    // Convert pricing phases
                    if (offer.getPricingPhases() != null && offer.getPricingPhases().getPricingPhaseList() != null) {
                        // Phases are copied in list order; billingPeriod is the ISO 8601 period
                        // string Play returns, such as P1M, and recurrenceMode is passed on as
                        // Play's integer value.
                        JSArray phasesArray = new JSArray();
                        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                            JSObject phaseJson = new JSObject();
                            phaseJson.put("formattedPrice", phase.getFormattedPrice());
                            phaseJson.put("priceAmountMicros", phase.getPriceAmountMicros());
                            phaseJson.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                            phaseJson.put("billingPeriod", phase.getBillingPeriod());
                            phaseJson.put("recurrenceMode", phase.getRecurrenceMode());
                            phasesArray.put(phaseJson);
                        }
                        offerJson.put("pricingPhases", phasesArray);
                    }

                    offersArray.put(offerJson);
                }
                json.put("subscriptionOffers", offersArray);
            }
        }

        return json;
    }

    // --------------------------
    // Public API
    // --------------------------

    /**
     * Ensure billing initialized. Safe to call multiple times.
     */
    public void init() {
        // The work is posted to the main looper, so init returns immediately and calls from any
        // thread run one after another; the lock also covers ensureReady, which reads the same
        // state on the caller's thread.
        mainHandler.post(() -> {
            synchronized (billingLock) {
                // Already connected: reset the flags and backoff, drop any queued reconnect and
                // emit billingReady again so a caller who asks again still gets the event.
                if (billingClient != null && billingClient.isReady()) {
                    isConnected = true;
                    isConnecting = false;
                    reconnectAttempt = 0;
                    cancelReconnectLocked();
                    emitBillingReady();
                    return;
                }

                // If another init/connection is in progress, don't start another.
                if (isConnecting) return;

                // The client is built only when none exists, that is, on the first init or after
                // destroy, and reused across reconnects; registering this as listener routes
                // purchase results to onPurchasesUpdated.
                if (billingClient == null) {
                    billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                            .enablePendingPurchases()
                            .setListener(this)
                            .build();
                }

                // Set before startConnection so that any init queued meanwhile stops at the
                // isConnecting check.
                isConnecting = true;

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        synchronized (billingLock) {
                            isConnecting = false;
                            // Only an OK result counts as connected; any other code leaves
                            // isConnected false and falls through to the reconnect path below.
                            isConnected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                            if (isConnected) {
                                reconnectAttempt = 0;
                                cancelReconnectLocked();
                            }
                        }

                        // Events and the follow-up sync run after the lock is released; sync calls
                        // ensureReady, which takes billingLock itself.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            emitBillingReady();
                            // Sync purchases on ready
                            sync(null, null);
                        } else {
                            // The setup result's code and debug message go to JS, then a delayed
                            // init is queued under the backoff rules.
                            emitPurchaseFailed(result, "Billing setup failed");
                            scheduleReconnect();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect clears both flags so the next init or ensureReady is free
                        // to start a new connection.
                        synchronized (billingLock) {
                            isConnected = false;
                            isConnecting = false;
                        }
                        emitBillingDisconnected();
                        scheduleReconnect();
                    }
                });
            }
        });
    }

    /**
     * Query ProductDetails for SUBS or INAPP (or both).
     *
     * @param productIds JSArray of product ids (e.g. ["monthly", "yearly", "coins"])
     * @param type "SUBS", "INAPP", or "ALL"
     * @param onSuccess called with JSArray of product JSON objects
     * @param onError called with error message
     */
    public void getProducts(JSArray productIds, String type,
                            Consumer<JSArray> onSuccess, Consumer<String> onError) {
        // ensureReady has already emitted a purchaseFailed event; onError receives a short message
        // as well, and the query is not repeated once the connection comes up.
        if (!ensureReady("getProducts")) {
            if (onError != null) onError.accept("BillingClient not ready");
            return;
        }

        // ALL runs the subscription query first and starts the in-app query inside its callback,
        // so subscriptions always come first; with one subs and one inapp match the combined array
        // holds two entries. If the subs query fails, onError fires and the inapp query never
        // runs.
        if ("ALL".equals(type)) {
            // Query both types and combine
            getProductsInternal(productIds, "subs", subsProducts -> {
                getProductsInternal(productIds, "inapp", inappProducts -> {
                    // Combine both arrays
                    JSArray combinedProducts = new JSArray();

                    // Add subscription products
                    for (int i = 0; i < subsProducts.length(); i++) {
                        // opt yields null for a missing slot, and such entries are skipped rather
                        // than copied.
                        Object productObj = subsProducts.opt(i);
                        if (productObj != null) {
                            combinedProducts.put(productObj);
                        }
                    }

                    // Add in-app products
                    for (int i = 0; i < inappProducts.length(); i++) {
                        Object productObj = inappProducts.opt(i);
                        if (productObj != null) {
                            combinedProducts.put(productObj);
                        }
                    }

                    onSuccess.accept(combinedProducts);
                }, onError);
            }, onError);
        } else {
            // Single-type query
            String productType = type.equals("INAPP") ? "inapp" : "subs";
            // The uppercase argument is mapped to Play's lowercase product type, and any value
            // other than INAPP queries subscriptions.
            getProductsInternal(productIds, productType, onSuccess, onError);
        }
    }

    /**
     * Launch purchase flow for a subscription product.
     *
     * @param productId subscription product id
     * @param basePlanId optional (can be null/empty), currently unused
     * @param offerId optional (can be null/empty), currently unused
     */
    public void purchase(String productId, String basePlanId, String offerId) {
        // There is no callback: failures here surface as purchaseFailed events, and the purchase
        // outcome arrives later through onPurchasesUpdated.
        if (!ensureReady("purchase")) return;

        // Only the subscription product type is queried for the given id.
        List<QueryProductDetailsParams.Product> products = Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder().setProductList(products).build();

        billingClient.queryProductDetailsAsync(params, (result, productDetailsList) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                emitPurchaseFailed(result, "queryProductDetailsAsync failed");
                return;
            }

            if (productDetailsList == null || productDetailsList.isEmpty()) {
                emitPurchaseFailed(result, "No ProductDetails found for " + productId);
                return;
            }

            // Exactly one id was queried, so the first entry is taken as that product.
            ProductDetails productDetails = productDetailsList.get(0);

            // Pick offer token: always the first subscription offer, if any.
            String offerToken = null;
            if (productDetails.getSubscriptionOfferDetails() != null &&
                    !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
            }

            BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails);

            // Without any subscription offer the params are built with product details alone.
            if (offerToken != null) {
                productParamsBuilder.setOfferToken(offerToken);
            }

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                            Collections.singletonList(productParamsBuilder.build()))
                    .build();

            // An OK result only means the flow was launched; the user's choice arrives in
            // onPurchasesUpdated, and any other result is reported right away.
            BillingResult launchResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                emitPurchaseFailed(launchResult, "launchBillingFlow failed");
            }
        });
    }

    /**
     * Query current purchases (subs) and cache them.
     * Emits purchaseUpdated / purchasePending events with a simplified list so UI can react.
     */
    public void sync(Consumer<JSArray> onSuccess, Consumer<String> onError) {
        // When the client is not ready, onError fires and no purchase events are emitted for this
        // call.
        if (!ensureReady("sync")) {
            if (onError != null) onError.accept("BillingClient not ready");
            return;
        }

        // Only subscriptions are queried, so one-time purchases enter the cache only through
        // onPurchasesUpdated.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                emitPurchaseFailed(result, "queryPurchasesAsync failed");
                if (onError != null) onError.accept("queryPurchasesAsync failed: " + result.getDebugMessage());
                return;
            }

            // handlePurchases adds or replaces cache entries and emits events, but removes
            // nothing, so onSuccess receives the whole cache, which can still hold tokens this
            // query did not return.
            handlePurchases(purchases);

            JSArray localList = toLocalPurchasesJson();
            if (onSuccess != null) onSuccess.accept(localList);
        });
    }

    /**
     * Clean shutdown. Call only if you really own the instance lifecycle.
     */
    public void destroy() {
        // Posted to the main looper so it runs after any init already queued there; afterwards the
        // next ensureReady builds a fresh client. The purchase cache is left as it is.
        mainHandler.post(() -> {
            synchronized (billingLock) {
                cancelReconnectLocked();
                isConnecting = false;
                isConnected = false;
                reconnectAttempt = 0;

                if (billingClient != null) {
                    billingClient.endConnection();
                    billingClient = null;
                }
            }
        });
    }

    /**
     * Return current local purchases list as JSON (cached from last sync).
     */
    public JSArray getLocalPurchasesJson() {
        // No Play query is made; the result reflects whatever earlier syncs and purchase updates
        // stored.
        return toLocalPurchasesJson();
    }

    public void openManageSubscriptions() {
        // A generic VIEW intent for the Play subscriptions page; startActivity throws when nothing
        // can handle it, and the plugin turns that into a rejection.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions"));
        activity.startActivity(intent);
    }

    // --------------------------
    // PurchasesUpdatedListener
    // --------------------------

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK result with a null list is not handled here and falls through to the failure event
        // below.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            handlePurchases(purchases);
            return;
        }

        // Rather than reporting a failure, a sync refreshes the cache and emits the purchase the
        // user already has.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned: treat as restore/sync
            sync(null, null);
            return;
        }

        // user canceled or other error
        emitPurchaseFailed(billingResult, "onPurchasesUpdated non-OK");
    }

    // --------------------------
    // Internals
    // --------------------------

    /**
     * Take purchases from Play and update local cache + emit JS event.
     * Also acknowledges purchases if needed.
     */
    private void handlePurchases(List<Purchase> purchases) {
        // A null list is treated as empty, which caches nothing and emits no event.
        List<Purchase> safe = purchases == null ? Collections.emptyList() : purchases;

        List<Purchase> activePurchases = new ArrayList<>();
        List<Purchase> pendingPurchases = new ArrayList<>();
        for (Purchase p : safe) {
            // Keyed by token, so a purchase reported again replaces the earlier object and the
            // cached state, such as acknowledged, follows the newest report.
            purchaseByToken.put(p.getPurchaseToken(), p);

            // Purchases in states other than PURCHASED or PENDING are cached but not included in
            // either event.
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                activePurchases.add(p);

                // Acknowledge if needed
                if (!p.isAcknowledged()) {
                    // A successful acknowledgement triggers a sync whose results come back through
                    // this method; only entries still reported as unacknowledged are acknowledged
                    // again.
                    acknowledge(p.getPurchaseToken());
                }
            } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                pendingPurchases.add(p);
            }
        }

        // Emit so UI can enable/disable subscribe/manage/restore
        if (!activePurchases.isEmpty()) {
            // The event carries only this batch, not the whole cache, and an empty group produces
            // no event.
            emitPurchaseEvent("purchaseUpdated", activePurchases);
        }
        if (!pendingPurchases.isEmpty()) {
            emitPurchaseEvent("purchasePending", pendingPurchases);
        }
    }

    private void acknowledge(String purchaseToken) {
        // When not ready the acknowledgement is skipped; the purchase stays unacknowledged, so the
        // next sync after reconnecting reaches it again.
        if (!ensureReady("acknowledge")) return;

        AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.acknowledgePurchase(ackParams, ackResult -> {
            if (ackResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                emitPurchaseFailed(ackResult, "acknowledgePurchase failed");
            } else {
                // Refresh local state after ack
                sync(null, null);
            }
        });
    }

    /**
     * Ensure billingClient exists and is connected. If not, start connection automatically.
     * This is what prevents crash-on-buy when Activity calls earlier than init is completed.
     */
    private boolean ensureReady(String opName) {
        // The readiness check and the decision to start init happen under one lock so two callers
        // do not both see a missing connection and start one each.
        synchronized (billingLock) {
            if (billingClient != null && billingClient.isReady()) {
                return true;
            }

            // Not ready -> start init (non-blocking), and fail this call with a clear event
            if (!isConnecting) init();
        }

        // Emitted after the lock is released; a synthesized SERVICE_DISCONNECTED result gives JS
        // the same payload shape as a real Play failure.
        emitPurchaseFailed(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        .setDebugMessage("BillingClient not ready for " + opName)
                        .build(),
                "BillingClient not ready");

        // Returns false even when a connection has just been started; the caller has to try again
        // after billingReady arrives.
        return false;
    }

    private void getProductsInternal(JSArray productIds, String productType,
                                     Consumer<JSArray> onSuccess, Consumer<String> onError) {
        // Missing or empty ids are skipped, so ["monthly", "", "coins"] queries two products.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (int i = 0; i < productIds.length(); i++) {
            String id = productIds.optString(i, null);
            if (id != null && !id.isEmpty()) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(productType)
                        .build());
            }
        }
        // With no usable ids the call succeeds with an empty array and Play is never queried.
        if (products.isEmpty()) {
            onSuccess.accept(new JSArray());
            return;
        }

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder().setProductList(products).build();

        // Reached only after ensureReady succeeded in getProducts, so the client exists at this
        // point.
        billingClient.queryProductDetailsAsync(params, (result, productDetailsList) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                emitPurchaseFailed(result, "queryProductDetailsAsync failed");
                if (onError != null) onError.accept("queryProductDetailsAsync failed: " + result.getDebugMessage());
                return;
            }

            JSArray productsArray = new JSArray();
            if (productDetailsList != null) {
                for (ProductDetails productDetails : productDetailsList) {
                    // Maps Play's lowercase type back to the uppercase label stored in each
                    // product's productType field.
                    String outputType = "subs".equals(productType) ? "SUBS" : "INAPP";
                    JSObject productJson = productDetailsToJson(productDetails, outputType);
                    productsArray.put(productJson);
                }
            }

            onSuccess.accept(productsArray);
        });
    }

    // --------------------------
    // Event emitters
    // --------------------------

    private void emitBillingReady() {
        JSObject data = new JSObject();
        data.put("type", "billingReady");
        eventSink.emit("purchaseEvent", data);
    }

    private void emitBillingDisconnected() {
        JSObject data = new JSObject();
        data.put("type", "billingDisconnected");
        eventSink.emit("purchaseEvent", data);
    }

    /**
     * JS receives the numeric Play response code, a fixed message naming the failed step, and
     * Play's debug message.
     */
    private void emitPurchaseFailed(BillingResult result, String message) {
        JSObject data = new JSObject();
        data.put("type", "purchaseFailed");
        data.put("code", result.getResponseCode());
        data.put("message", message);
        data.put("debugMessage", result.getDebugMessage());
        eventSink.emit("purchaseEvent", data);
    }

    /**
     * The purchase list is converted with the same shape used for the cached list, so JS handles
     * both identically.
     */
    private void emitPurchaseEvent(String type, List<Purchase> purchases) {
        JSObject data = new JSObject();
        data.put("type", type);
        data.put("purchases", toLocalPurchasesJson(purchases));
        eventSink.emit("purchaseEvent", data);
    }

    private JSArray toLocalPurchasesJson() {
        // Copies the cached values into a new list before converting; the order follows the
        // HashMap and is not defined.
        return toLocalPurchasesJson(new ArrayList<>(purchaseByToken.values()));
    }


    /**
     * Each purchase becomes a flat object; the state field is a string label rather than Play's
     * integer state.
     */
    private JSArray toLocalPurchasesJson(List<Purchase> purchases) {
        JSArray arr = new JSArray();
        for (Purchase p : purchases) {
            JSObject obj = new JSObject();
            // Only the first product of each purchase is reported
            List<String> products = p.getProducts();
            // An empty string stands in when a purchase reports no products.
            String productId = products != null && !products.isEmpty() ? products.get(0) : "";
            obj.put("productId", productId);
            obj.put("purchaseToken", p.getPurchaseToken());
            obj.put("acknowledged", p.isAcknowledged());
            obj.put("orderId", p.getOrderId());
            obj.put("purchaseTime", p.getPurchaseTime());
            // Any state other than PURCHASED or PENDING is labeled UNSPECIFIED.
            obj.put("state", p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    ? "PURCHASED"
                    : (p.getPurchaseState() == Purchase.PurchaseState.PENDING ? "PENDING" : "UNSPECIFIED"));
            arr.put(obj);
        }
        return arr;
    }

    // --------------------------
    // Reconnect logic
    // --------------------------

    private void scheduleReconnect() {
        // Posted to the main looper and checked under the lock, so a reconnect is never queued
        // while a connection is ready or still being set up.
        mainHandler.post(() -> {
            synchronized (billingLock) {
                if (billingClient != null && billingClient.isReady()) {
                    isConnected = true;
                    isConnecting = false;
                    reconnectAttempt = 0;
                    cancelReconnectLocked();
                    return;
                }
                if (isConnecting) return;
                // Once the attempt limit is reached, later failures emit their events but queue
                // nothing.
                if (reconnectAttempt >= MAX_RECONNECT_ATTEMPTS) return;

                // Exponential backoff starting at 500 ms, capped at 60 s
                long delay = Math.min(60_000, (long) (500L * Math.pow(2, reconnectAttempt)));
                // The delay uses the count before it is incremented: attempts 0, 1 and 2 wait 500,
                // 1000 and 2000 ms; attempt 7 computes 64000 and is capped to 60000, as are
                // attempts 8 and 9.
                reconnectAttempt++;

                // Removing the previous runnable keeps at most one delayed init queued.
                cancelReconnectLocked();
                // The stored reference is the exact object removeCallbacks must match later; when
                // it runs, init posts its own work again.
                reconnectRunnable = this::init;
                mainHandler.postDelayed(reconnectRunnable, delay);
            }
        });
    }

    /**
     * The Locked suffix means callers already hold billingLock, which guards reconnectRunnable.
     */
    private void cancelReconnectLocked() {
        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
    }
}
