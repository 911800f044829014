/*
 * Tests the Purchases plugin through the bridge against a billing client whose store owns nothing
 * unless TestStore adds purchases. Most tests first call ready, which adds a purchaseEvent
 * listener, calls init and waits for billingReady, then call methods with ok or call and check
 * answers and events. ok fails the test unless the answer reports success and returns its data;
 * error does the reverse and returns the error message. The store is cleared after each test so
 * owned purchases do not carry into the next.
 */
package com.calnorio.weather

import android.content.Intent
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.TestStore
import com.calnorio.weather.PluginEvents.awaitEvent
import com.calnorio.weather.PluginEvents.listen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Purchases through the bridge, against the billing stand-in (unpaid unless a test makes its store own a purchase). */
@RunWith(RobolectricTestRunner::class)
class PurchasesPluginTest {
    /**
     * The init block runs before the bridge initialiser below, so the app is booted before
     * MainActivity launches.
     */
    init { AppHost.boot() }
    private val bridge = AppHost.launch()

    @After
    fun clearStore() = TestStore.clear()

    /**
     * Returns the whole answer, success or not; the !! fails the test if none comes before the
     * pump's timeout.
     */
    private fun call(method: String, options: JSONObject = JSONObject()) = bridge.call("Purchases", method, options)!!
    private fun ok(method: String, options: JSONObject = JSONObject()) =
        call(method, options).also { assertTrue("$it", it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()
    /**
     * Fails the test if the answer reports success; returns error.message.
     */
    private fun error(answer: JSONObject) = answer.also { assertFalse("$answer", it.getBoolean("success")) }
        .getJSONObject("error").getString("message")

    /**
     * When type is null, JSONObject.put removes the key, so the request has no type field at all.
     */
    private fun products(ids: List<String>, type: String?) = JSONObject().put("productIds", JSONArray(ids)).put("type", type)
    private fun productId(id: String?) = JSONObject().put("productId", id)
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * A predicate for awaitEvent that matches events by their type field.
     */
    private fun type(type: String): (JSONObject) -> Boolean = { it.getString("type") == type }

    /** Listens to purchaseEvent, runs init and waits for billingReady; returns the listener's callbackId. */
    private fun ready() = bridge.listen("Purchases", "purchaseEvent").also {
        // Waiting for billingReady makes later calls run against a connected client.
        ok("init"); bridge.awaitEvent(it, type("billingReady"))
    }

    @Test
    fun echoReturnsTheValue() = assertEquals("hello", ok("echo", JSONObject().put("value", "hello")).getString("value"))

    @Test
    fun initConnectsAndSendsBillingReady() {
        val events = bridge.listen("Purchases", "purchaseEvent")
        ok("init")
        // The first event after init must be billingReady.
        assertEquals("billingReady", bridge.awaitEvent(events).getString("type"))
    }

    @Test
    fun getProductsAnswersSubsInappAndAllFromTheStore() {
        ready()
        // The expectations come from billing-catalog.json on the test classpath; ids not found in
        // it drop out of the expected lists, so the answer must leave them out too.
        val catalog = JSONArray(javaClass.getResource("/billing-catalog.json")!!.readText()).objects()
        val ids = listOf("premium_monthly", "remove_ads", "tip_small", "not_sold")
        // The catalog's types are lower case, "subs" and "inapp", while requests and answers use
        // upper case.
        fun expected(type: String) = catalog.filter { it.getString("productId") in ids && it.getString("type") == type }
        fun answer(type: String) = ok("getProducts", products(ids, type)).getJSONArray("products").objects()
        val subs = answer("SUBS")
        // The lists are compared in order, so products must come in the catalog's order, with
        // productType SUBS.
        assertEquals(expected("subs").map { it.getString("productId") to "SUBS" }, subs.map { it.getString("productId") to it.getString("productType") })
        assertEquals(expected("subs").map { it.getJSONArray("offers").objects().map { o -> o.getString("basePlanId") } },
            subs.map { it.getJSONArray("subscriptionOffers").objects().map { o -> o.getString("basePlanId") } })
        val inapp = answer("INAPP")
        // One-time prices must match as micros and currency code.
        assertEquals(expected("inapp").map { Triple(it.getString("productId"), it.getLong("priceMicros"), it.getString("currency")) },
            inapp.map { val o = it.getJSONObject("oneTimeOffer"); Triple(it.getString("productId"), o.getLong("priceAmountMicros"), o.getString("priceCurrencyCode")) })
        // ALL must equal the SUBS answer followed by the INAPP answer, compared as JSON text.
        assertEquals((subs + inapp).map { it.toString() }, answer("ALL").map { it.toString() })
    }

    @Test
    fun purchaseStartsTheFlowAndReportsTheUnpaidOutcome() {
        val events = ready()
        // Only the start is in the answer; the flow's outcome arrives later as an event.
        assertTrue(ok("purchase", productId("premium_monthly").put("basePlanId", "monthly")).getBoolean("started"))
        val failed = bridge.awaitEvent(events, type("purchaseFailed"))
        // With nothing bought, the flow ends with USER_CANCELED and this message.
        assertEquals(listOf(BillingResponseCode.USER_CANCELED, "onPurchasesUpdated non-OK"), listOf(failed.getInt("code"), failed.getString("message")))
    }

    @Test
    fun syncAcknowledgesAndReturnsOwnedSubscriptions() {
        ready()
        // The store owns one subscription and one one-time product.
        TestStore.own("premium_monthly", "tok-sub"); TestStore.own("remove_ads", "tok-app")
        val list = ok("sync").getJSONArray("purchases").objects()
        // sync returns only the subscription.
        assertEquals(listOf(listOf("premium_monthly", "tok-sub", "PURCHASED")),
            list.map { listOf(it.getString("productId"), it.getString("purchaseToken"), it.getString("state")) })
        // sync acknowledges the subscription and leaves the one-time purchase unacknowledged.
        assertTrue(TestStore.acknowledged("tok-sub"))
        assertFalse(TestStore.acknowledged("tok-app"))
    }

    @Test
    fun getLocalPurchasesListsWhatTheConnectionSyncedAndAcknowledged() {
        // The purchase is owned before init, and getLocalPurchases is empty until the connection
        // syncs.
        TestStore.own("premium_yearly", "tok-y")
        val events = bridge.listen("Purchases", "purchaseEvent")
        assertEquals(0, ok("getLocalPurchases").getJSONArray("purchases").length())
        ok("init")
        // Skips any purchaseUpdated whose first purchase is not yet acknowledged.
        bridge.awaitEvent(events) { type("purchaseUpdated")(it) && it.getJSONArray("purchases").getJSONObject(0).getBoolean("acknowledged") }
        val local = ok("getLocalPurchases").getJSONArray("purchases").objects()
        assertEquals(listOf(listOf("premium_yearly", "tok-y", true)),
            local.map { listOf(it.getString("productId"), it.getString("purchaseToken"), it.getBoolean("acknowledged")) })
    }

    @Test
    fun openManageSubscriptionsOpensThePlayPage() {
        ok("openManageSubscriptions")
        val started = shadowOf(bridge.activity).nextStartedActivity
        // The started activity must be a view intent of the store's subscriptions page.
        assertEquals(Intent.ACTION_VIEW to "https://play.google.com/store/account/subscriptions", started.action to started.dataString)
    }

    @Test
    fun badArgumentsAreRejectedBeforeBilling() {
        // A missing and an empty productIds give the same error.
        assertEquals("productIds is required", error(call("getProducts", JSONObject().put("type", "SUBS"))))
        assertEquals("productIds is required", error(call("getProducts", products(listOf(), "SUBS"))))
        val typeError = "type must be 'SUBS', 'INAPP', or 'ALL'"
        // A missing type and a lower-case one both fail: type is matched exactly.
        assertEquals(typeError, error(call("getProducts", products(listOf("premium_monthly"), null))))
        assertEquals(typeError, error(call("getProducts", products(listOf("premium_monthly"), "subs"))))
        assertEquals("productId is required", error(call("purchase")))
        // An empty productId counts as missing.
        assertEquals("productId is required", error(call("purchase", productId(""))))
    }

    @Test
    fun callsBeforeInitFailButStartTheConnection() {
        // Without init, the call fails at once with this message.
        assertEquals("BillingClient not ready", error(call("getProducts", products(listOf("premium_monthly"), "SUBS"))))
        // The events were kept until the page listens.
        val events = bridge.listen("Purchases", "purchaseEvent")
        // The failure event carries SERVICE_DISCONNECTED and names the method that failed.
        val failed = bridge.awaitEvent(events, type("purchaseFailed"))
        assertEquals(listOf(BillingResponseCode.SERVICE_DISCONNECTED, "BillingClient not ready for getProducts"),
            listOf(failed.getInt("code"), failed.getString("debugMessage")))
        // The connection started by the failed call becomes ready without init, and the same call
        // then succeeds.
        bridge.awaitEvent(events, type("billingReady"))
        assertEquals(1, ok("getProducts", products(listOf("premium_monthly"), "SUBS")).getJSONArray("products").length())
    }

    @Test
    fun purchaseEventsForMissingOwnedAndPendingPurchases() {
        val events = ready()
        // A one-time product is not bought through the subscription flow.
        ok("purchase", productId("remove_ads"))
        // The missing product is reported with code OK and a message naming it.
        assertEquals(BillingResponseCode.OK, bridge.awaitEvent(events) { it.optString("message") == "No ProductDetails found for remove_ads" }.getInt("code"))
        // Buying what the store already owns restores it.
        TestStore.own("premium_monthly", "tok-m")
        ok("purchase", productId("premium_monthly"))
        // The already-owned purchase comes back as purchaseUpdated with its token.
        val updated = bridge.awaitEvent(events, type("purchaseUpdated")).getJSONArray("purchases").getJSONObject(0)
        assertEquals("tok-m", updated.getString("purchaseToken"))
        // A pending purchase is reported, and not acknowledged.
        TestStore.own("premium_yearly", "tok-p", PurchaseState.PENDING)
        // sync reports the pending purchase in a purchasePending event.
        ok("sync")
        val pending = bridge.awaitEvent(events, type("purchasePending")).getJSONArray("purchases").getJSONObject(0)
        assertEquals("tok-p" to "PENDING", pending.getString("purchaseToken") to pending.getString("state"))
        // The pending purchase stays unacknowledged after sync.
        assertFalse(TestStore.acknowledged("tok-p"))
    }
}
