/*
 * Exposes Purchases to JavaScript as the Capacitor plugin named Purchases: load creates one
 * Purchases bound to the activity and forwards its events to JS listeners, and each plugin method
 * checks its arguments and delegates. getProducts and sync resolve or reject from the Purchases
 * callbacks, while init, purchase and openManageSubscriptions resolve straight away, so connection
 * and purchase outcomes arrive only as purchaseEvent notifications. handleOnDestroy tears the
 * instance down.
 */
package com.taltaria.calnorio;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Purchases")
public class PurchasesPlugin extends Plugin {

    private Purchases purchases;

    @Override
    public void load() {
        // Every event from Purchases comes through here under the name purchaseEvent, with the
        // payload passed on unchanged.
        purchases = new Purchases(getActivity(), (event, data) -> {
            // Forward billing events to JS listeners
            notifyListeners(event, data, true); // true => retained until a listener consumes it
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Ends the billing connection and drops the reference before the base class handles its
        // own teardown.
        if (purchases != null) {
            purchases.destroy();
            purchases = null;
        }
        super.handleOnDestroy();
    }

    // ---- Methods ----

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");
        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void init(PluginCall call) {
        // Resolves before any connection exists; readiness is reported later as a billingReady
        // event.
        purchases.init();
        call.resolve();
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        JSArray ids = call.getArray("productIds");
        String type = call.getString("type");

        // Arguments are checked here, so Purchases.getProducts is never called with a null type or
        // an empty id list.
        if (ids == null || ids.length() == 0) {
            call.reject("productIds is required");
            return;
        }
        if (type == null || (!type.equals("SUBS") && !type.equals("INAPP") && !type.equals("ALL"))) {
            call.reject("type must be 'SUBS', 'INAPP', or 'ALL'");
            return;
        }

        // With ALL, a failure of either query rejects the call through onError.
        purchases.getProducts(
                ids,
                type,
                productsJson -> {
                    JSObject ret = new JSObject();
                    ret.put("products", productsJson);
                    call.resolve(ret);
                },
                err -> call.reject(err)
        );
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId");
        String basePlanId = call.getString("basePlanId");
        String offerId = call.getString("offerId");

        if (productId == null || productId.isEmpty()) {
            call.reject("productId is required");
            return;
        }

        // Resolving with started true only means the request was passed on; the purchase result or
        // any failure arrives as a purchaseEvent.
        purchases.purchase(productId, basePlanId, offerId);

        JSObject ret = new JSObject();
        ret.put("started", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void sync(PluginCall call) {
        // Rejects with a not-ready message when the client is not connected, in which case a
        // connection attempt has just been started.
        purchases.sync(
                purchasesJson -> {
                    JSObject ret = new JSObject();
                    ret.put("purchases", purchasesJson);
                    call.resolve(ret);
                },
                err -> call.reject(err)
        );
    }

    @PluginMethod
    public void getLocalPurchases(PluginCall call) {
        JSObject ret = new JSObject();
        // Returns the cache without querying Play.
        ret.put("purchases", purchases.getLocalPurchasesJson());
        call.resolve(ret);
    }

    @PluginMethod
    public void openManageSubscriptions(PluginCall call) {
        // Any exception from starting the activity, such as when no app can open the link, becomes
        // a rejection instead of escaping the plugin call.
        try {
            purchases.openManageSubscriptions();
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }
}
