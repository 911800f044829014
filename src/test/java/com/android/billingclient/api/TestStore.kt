package com.android.billingclient.api

/** Test-only access to the billing stand-in's store: makes it own a purchase (the app stays unpaid otherwise). */
object TestStore {
    fun own(productId: String, token: String, state: Int = Purchase.PurchaseState.PURCHASED) {
        BillingClient.owned += Purchase("GPA.$token", listOf(productId), token, state, 1_700_000_000_000L, false)
    }

    fun acknowledged(token: String) = BillingClient.owned.first { it.purchaseToken == token }.isAcknowledged

    fun clear() = BillingClient.owned.clear()
}
