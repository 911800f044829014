/*
 * Holds the page-side listener helpers shared by the plugin tests, and the AAGeolocation tests.
 * listen posts addListener straight to the JavaScript interface, and awaitEvent walks that
 * callback's messages one by one until one matches. Each test instance boots the app and launches
 * MainActivity as it is constructed, sets which providers are enabled and which permissions are
 * granted, then calls the plugin through the bridge and checks the answer's data, or watchPosition
 * events, against fixes fed to the shadow LocationManager.
 */
package com.calnorio.weather

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import com.calnorio.weather.PluginEvents.awaitEvent
import com.calnorio.weather.PluginEvents.listen
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import java.time.Duration

/** Page-side event helpers shared by the plugin tests. */
internal object PluginEvents {
    /** Adds a page listener for [event] of [plugin] (addListener answers only with events); returns its callbackId. */
    fun AppHost.Bridge.listen(plugin: String, event: String): String = "on-$event".also {
        (shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            JSONObject().put("callbackId", it).put("pluginId", plugin).put("methodName", "addListener")
                .put("options", JSONObject().put("eventName", event)).toString()
        )
    }

    /** The data of the first event of [callbackId] that [match]es, waiting for it. */
    fun AppHost.Bridge.awaitEvent(callbackId: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        // seen counts this callback's messages already looked at; awaitMessage waits for the one
        // at that index, so events that do not match are skipped, not awaited again.
        var seen = 0
        while (true) {
            // A null message means the wait timed out; the error lists everything received, to
            // show what came instead.
            val data = awaitMessage(callbackId, seen++)?.getJSONObject("data") ?: throw AssertionError("no event in $received")
            if (match(data)) return data
        }
    }
}

/** AAGeolocation through the bridge, with fixes fed to the shadow LocationManager. */
@RunWith(RobolectricTestRunner::class)
class GeolocationPluginTest {
    /**
     * Property initialisers run in order for each test instance: boot before launch, since launch
     * builds MainActivity in the booted application.
     */
    private val app = AppHost.boot()
    private val bridge = AppHost.launch()
    /**
     * The shadow of the activity's LocationManager, on which tests switch providers and feed
     * fixes.
     */
    private val locations: ShadowLocationManager =
        shadowOf(bridge.activity.getSystemService(LocationManager::class.java))

    /**
     * Every fix has accuracy 12, which the GPS check reads back as 12.0.
     */
    private fun fix(provider: String, lat: Double, lon: Double, time: Long) = Location(provider).apply {
        latitude = lat; longitude = lon; this.time = time; accuracy = 12f
    }

    /**
     * Fails the test unless the answer reports success; returns its data, or an empty object when
     * there is none.
     */
    private fun geo(method: String) = bridge.call("AAGeolocation", method)!!.also { assertTrue("$it", it.getBoolean("success")) }
        .optJSONObject("data") ?: JSONObject()

    private fun providers(gps: Boolean, network: Boolean) {
        locations.setProviderEnabled(GPS_PROVIDER, gps); locations.setProviderEnabled(NETWORK_PROVIDER, network)
    }

    @Test
    fun getCurrentLocationPrefersGpsOverNetworkAndKeepsTheLastFix() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        providers(gps = true, network = true)
        // Only a network fix exists at first, so it answers although GPS is enabled.
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 50.1, 8.7, 1_000L))
        geo("getCurrentLocation").let {
            assertEquals(listOf(50.1, 8.7, NETWORK_PROVIDER, 1_000L),
                listOf(it.getDouble("latitude"), it.getDouble("longitude"), it.getString("provider"), it.getLong("timestamp")))
        }
        // A GPS fix added beside the network one becomes the answer.
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 48.85, 2.35, 2_000L))
        geo("getCurrentLocation").let {
            assertEquals(listOf(48.85, 2.35, GPS_PROVIDER, 2_000L, 12.0),
                listOf(it.getDouble("latitude"), it.getDouble("longitude"), it.getString("provider"), it.getLong("timestamp"),
                    it.getDouble("accuracy")))
        }
        // No fix any more: the stored one answers.
        locations.setLastKnownLocation(GPS_PROVIDER, null); locations.setLastKnownLocation(NETWORK_PROVIDER, null)
        // With both providers' fixes cleared, the answer is still the GPS fix from the previous
        // call.
        geo("getCurrentLocation").let { assertEquals(listOf(48.85, GPS_PROVIDER), listOf(it.getDouble("latitude"), it.getString("provider"))) }
    }

    @Test
    fun getCurrentLocationWithoutPermissionAnswersOnceTheUserDoes() {
        // No permission is granted in this test, so the call is held while the user is asked.
        providers(gps = true, network = false)
        locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 48.85, 2.35, 2_000L))
        val handler = shadowOf(bridge.activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        // Posted directly rather than through call, which would wait its full timeout for an
        // answer that does not come yet and then fail.
        handler.postMessage(JSONObject().put("callbackId", "here").put("pluginId", "AAGeolocation")
            .put("methodName", "getCurrentLocation").put("options", JSONObject()).toString())
        // Two seconds with no answer show the call is held.
        assertNull(bridge.awaitMessage("here", 0, Duration.ofSeconds(2)))
        val asked = shadowOf(bridge.activity).lastRequestedPermission
        // The permissions are granted and then reported to the activity, in the order asked and
        // all as granted.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        bridge.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PERMISSION_GRANTED })
        // The held call then answers with the GPS fix.
        val answer = bridge.awaitMessage("here", 0)!!
        assertTrue("$answer", answer.getBoolean("success"))
        assertEquals(listOf(48.85, GPS_PROVIDER), answer.getJSONObject("data").let { listOf(it.getDouble("latitude"), it.getString("provider")) })
    }

    @Test
    fun startListenerSendsEachFixAsWatchPositionEvent() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        providers(gps = true, network = true)
        // The listener is added before startListener so the first fix's event is not missed.
        val events = bridge.listen("AAGeolocation", "watchPosition")
        // startListener answers with configured true once updates are set up.
        assertEquals(true, geo("startListener").getBoolean("configured"))
        locations.simulateLocation(fix(GPS_PROVIDER, 40.4, -3.7, 3_000L))
        bridge.awaitEvent(events).let {
            assertEquals(listOf(40.4, -3.7, GPS_PROVIDER, 3_000L),
                listOf(it.getDouble("latitude"), it.getDouble("longitude"), it.getString("provider"), it.getLong("timestamp")))
        }
        // After the GPS fix, a network fix; awaitEvent skips events until one comes from the
        // network provider.
        locations.simulateLocation(fix(NETWORK_PROVIDER, 41.0, -3.0, 4_000L))
        bridge.awaitEvent(events) { it.getString("provider") == NETWORK_PROVIDER }.let { assertEquals(41.0, it.getDouble("latitude"), 0.0) }
    }

    @Test
    fun getStatsReportsProvidersAndBothPermissionStates() {
        // Only coarse location is granted.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        providers(gps = true, network = false)
        // Only the success of startListener is checked.
        geo("startListener")
        val stats = geo("getStats")
        // Expected: GPS enabled, network disabled, location obtainable with coarse alone, fine not
        // granted, coarse granted.
        assertEquals(listOf(true, false, true, false, true),
            listOf("is_gps_enabled", "is_network_enabled", "can_get_location", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION")
                .map { stats.getBoolean(it) })
    }

    @Test
    fun requestPermissionsPromptsAndStartsUpdatesOnceGranted() {
        providers(gps = true, network = false)
        // With no permission granted, requestPermissions answers that it prompted.
        assertEquals(true, geo("requestPermissions").getBoolean("prompted"))
        val asked = shadowOf(bridge.activity).lastRequestedPermission
        assertEquals(setOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), asked.requestedPermissions.toSet())
        // The user allows: the permission callback starts location updates.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        bridge.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PERMISSION_GRANTED })
        // Updates start in the permission callback, so the looper is pumped until a GPS listener
        // exists; exactly one is expected.
        AppHost.pump { locations.getLocationUpdateListeners(GPS_PROVIDER).isNotEmpty() }
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size)
    }
}
