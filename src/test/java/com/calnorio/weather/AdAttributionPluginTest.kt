/*
 * Checks that AdAttribution's getAttributionToken passes on the install referrer and its two
 * timestamps, read from three system properties, and answers with only an empty referrer once
 * those properties are cleared.
 */
package com.calnorio.weather

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AdAttribution through the bridge; the install-referrer stand-in reads the referrer from system properties. */
@RunWith(RobolectricTestRunner::class)
class AdAttributionPluginTest {
    private val props = listOf("installreferrer.referrer", "installreferrer.clickTimestamp", "installreferrer.installTimestamp")

    @After
    fun clear() = props.forEach { System.clearProperty(it) }

    @Test
    fun getAttributionTokenGivesTheReferrerAndItsTimestampsOrAnEmptyReferrer() {
        AppHost.boot()
        val bridge = AppHost.launch()
        val values = listOf("utm_source=newsletter&utm_campaign=spring", "1700000000", "1700000123")
        props.zip(values).forEach { (k, v) -> System.setProperty(k, v) }
        bridge.call("AdAttribution", "getAttributionToken")!!.getJSONObject("data").let {
            assertEquals(values, listOf(it.getString("referrer"), "${it.getLong("clickTimestamp")}", "${it.getLong("installBeginTimestamp")}"))
        }
        // Clearing within the test lets the same bridge show the empty case, whose data must then
        // be exactly one empty referrer field with no timestamps.
        clear()
        val none = bridge.call("AdAttribution", "getAttributionToken")!!.getJSONObject("data")
        assertEquals("{\"referrer\":\"\"}", none.toString())
    }
}
