/*
 * Calls the WidgetValues plugin through the bridge that AppHost.launch returns, then checks
 * storage, work, logs and widget texts. Each result is a JSON object whose success flag ok() and
 * rejection() assert. rejection() then returns the error message. Some tests place widgets before
 * the page signs in, so they start in the no-data state and must be redrawn by the plugin calls.
 * The last test calls the echo helpers directly, without the bridge.
 */
package com.calnorio.weather

import android.util.Base64
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.calnorio.calnorio.AAGeolocation
import com.jalnotor.widget.values.WidgetValues
import com.jalnotor.widget.values.widget.WeatherAppWidgetReceiverSmall
import com.jalnotor.widget.values.widget.api.RequestBuilder.DataRequiredType.CURRENT
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload.DataRequired
import com.jalnotor.widget.values.widget.api.WeatherRepository
import com.jalnotor.widget.values.widget.api.models.ColorThemeDTO
import com.jalnotor.widget.values.widget.api.models.LocationDetails
import com.jalnotor.widget.values.widget.api.models.WeatherData
import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.backgroundWorkers.WorkerNames
import com.jalnotor.widget.values.widget.models.CityEntity
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.TokenProvider
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.math.roundToInt

/** The WidgetValues plugin through MainActivity's bridge, and the echo helpers. */
@RunWith(RobolectricTestRunner::class)
class WidgetValuesPluginTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the activity is launched only in tests that call the plugin, after setUp has booted
     * the app.
     */
    private val bridge by lazy { AppHost.launch() }

    /**
     * Boots before any test body, so the lazy bridge and direct storage calls share one booted
     * app.
     */
    @Before fun setUp() {
        AppHost.boot()
    }

    /**
     * Options go in as a JSON object; the !! fails the test if the bridge returns nothing.
     */
    private fun call(method: String, vararg options: Pair<String, Any>) =
        bridge.call("WidgetValues", method, JSONObject(mapOf(*options)))!!

    private fun ok(method: String, vararg options: Pair<String, Any>): JSONObject =
        call(method, *options).also { assertTrue(it.toString(), it.getBoolean("success")) }

    private fun rejection(method: String, vararg options: Pair<String, Any>): String =
        call(method, *options).also { assertFalse(it.toString(), it.getBoolean("success")) }
            .getJSONObject("error").getString("message")

    /** What the page does at start: the device token, then the point near Paris. */
    private fun signIn(user: String = "device-1") {
        ok("saveUserId", "user_id" to user)
        ok("updateUserLocation", "lat" to "48.85", "lon" to "2.35")
    }

    /** Places [count] small widgets and waits until the reload that each placement starts has ended. */
    private fun place(count: Int) = List(count) { AppHost.placeWidget(WeatherAppWidgetReceiverSmall::class.java, 110, 110) }
        .also { AppHost.pump { ShadowLog.getLogsForTag("WeatherAppWidgetSmall").count { it.msg.startsWith("New entry loaded") } == count } }

    /** A current-location widget and one for saved location 103 (Sydney), placed before the page signs in. */
    private fun widgets(): Pair<Int, Int> {
        // Both widgets are placed without a token, so neither has weather until signIn and a
        // refresh.
        val (here, there) = place(2)
        signIn()
        // The second widget is pointed at saved location 103; the name stored here is not the one
        // expected on screen.
        AppStorage(app).saveWidgetConfiguration(there, WidgetConfiguration(city = CityEntity(103, "Family")))
        return here to there
    }

    /** The widget comes to show [city] and the current temperature of the stored forecast [data]. */
    private fun assertShows(widget: Int, city: String, data: WeatherDataContainer?) {
        assertEquals(city, data?.locationDetails?.city)
        // The !! after the equality check makes a missing forecast fail there rather than earlier.
        val shown = listOf("${data!!.weatherData.current!!.currentWeather.temperature.roundToInt()}°", city)
        AppHost.pump { AppHost.texts(widget).containsAll(shown) }
        assertTrue(AppHost.texts(widget).toString(), AppHost.texts(widget).containsAll(shown))
    }

    /**
     * A getter, so each read returns the forecast stored at that moment.
     */
    private val stored get() = WeatherRepository.getForecast(null, AppStorage(app).getLastKnownLocation(), app)

    @Test fun saveUserIdStoresTheTokenEncrypted() {
        ok("saveUserId", "user_id" to "device-7f3a")
        assertEquals("device-7f3a", TokenProvider(app).getToken())
        val cipherText = app.getSharedPreferences("secure_token_store", 0).getString("token_data", null)!!
        // ISO-8859-1 turns every byte into one char, so any ciphertext decodes to a string that
        // can be searched for the plain token.
        assertFalse(String(Base64.decode(cipherText, Base64.DEFAULT), Charsets.ISO_8859_1).contains("device-7f3a"))
    }

    @Test fun updateUserLocationStoresThePoint() {
        signIn()
        val location = AppStorage(app).getLastKnownLocation()!!
        assertEquals(48.85, location.latitude, 0.0)
        assertEquals(2.35, location.longitude, 0.0)
    }

    @Test fun clearWeatherCacheRemovesOnlyThisUsersForecasts() {
        val key = listOf(DataRequired(listOf(CURRENT)))
        val entry = AppStorage.CacheEntry(WeatherDataContainer(listOf(2.35, 48.85), LocationDetails("Paris"),
            emptyList(), WeatherData(), tmzOffset = 0, theme = ColorThemeDTO(listOf(), listOf(), listOf(), listOf())), Date())
        val storage = AppStorage(app)
        signIn("device-12")
        // The same key is stored under two tokens; clearing as device-1 must leave device-12's
        // entry.
        runBlocking { storage.setCache(key, entry) }
        signIn("device-1")
        runBlocking { storage.setCache(key, entry) }
        ok("clearWeatherCache")
        assertNull(storage.getCache(key))
        // Clearing the cache keeps the stored point and the saved locations.
        assertNotNull(storage.getLastKnownLocation())
        assertNotNull(storage.getSavedLocations())
        TokenProvider(app).saveToken("device-12")
        // Switching the token back finds device-12's entry, so entries are kept per token.
        assertNotNull(storage.getCache(key))
    }

    @Test fun scheduleWidgetUpdateWorkersIfNeededEnqueuesBothWorkersWhenWidgetsExist() {
        place(1)
        val workManager = WorkManager.getInstance(app)
        val names = listOf(WorkerNames.WEATHER_WIDGET_UPDATER, WorkerNames.WEATHER_RECOVERY_WORKER).map { it.workerName }
        fun active() = names.map { name ->
            workManager.getWorkInfosForUniqueWork(name).get()
                .any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }
        }
        // Placing the widget scheduled them: cancel them so that only the call can bring them back.
        AppHost.pump { active() == listOf(true, true) }
        // Waits for each cancellation, so the check that follows sees both as inactive.
        names.forEach { workManager.cancelUniqueWork(it).result.get() }
        assertEquals(listOf(false, false), active())
        ok("scheduleWidgetUpdateWorkersIfNeeded")
        AppHost.pump { active() == listOf(true, true) }
        assertEquals(listOf(true, true), active())
    }

    @Test fun refreshCurrentLocationWidgetsDataRedrawsCurrentLocationWidgets() {
        val (here, _) = widgets()
        val logged = CopyOnWriteArrayList<String>()
        // Collects every message logged through java.util.logging while the refresh runs.
        val log = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        // Added to the root logger, so named loggers that forward to it are captured too.
        Logger.getLogger("").addHandler(log)
        try {
            ok("refreshCurrentLocationWidgetsData", "forceRefresh" to true)
            assertShows(here, "Paris", stored)
        } finally {
            Logger.getLogger("").removeHandler(log)
        }
        // The requests go to the log without their bodies, which carry the device token.
        assertEquals(emptyList<String>(), logged.filter { "device-1" in it }.map { it.take(200) })
    }

    @Test fun refreshAllWidgetsDataRedrawsEveryWidgetWithItsCity() {
        val (here, there) = widgets()
        // Without forcing, the refresh must still fetch for both widgets, whose data was never
        // stored.
        ok("refreshAllWidgetsData", "forceRefresh" to false)
        // Read at once: a widget redrawn without data would start a reload of its own.
        val sydney = WeatherRepository.getForecast(103, null, app)
        assertShows(here, "Paris", stored)
        // Sydney comes from the forecast for location 103, not from the name saved in the
        // configuration.
        assertShows(there, "Sydney", sydney)
    }

    @Test fun refreshWidgetsUIOnlyRedrawsFromStoredDataAndResolvesStatus() {
        val (here, _) = widgets()
        // This stores data without redrawing, so the widget still shows its no-data text until the
        // UI-only call.
        runBlocking { WeatherRepository.forceRefreshWeather(null, AppStorage(app).getLastKnownLocation(), app) }
        assertTrue(AppHost.texts(here).contains("Open the App"))
        // The call answers with a status in its data object and redraws from the stored forecast.
        assertEquals("UI refresh triggered", ok("refreshWidgetsUIOnly").getJSONObject("data").getString("status"))
        assertShows(here, "Paris", stored)
    }

    @Test fun rejectsAMissingIdAndAMissingOrNonNumericPoint() {
        assertEquals("Must provide an id", rejection("saveUserId"))
        // A rejected call stores no token.
        assertNull(TokenProvider(app).getToken())
        ok("saveUserId", "user_id" to "device-1")
        // A point with either coordinate missing is rejected before its values are parsed.
        assertEquals("Must provide an location", rejection("updateUserLocation", "lat" to "48.85"))
        assertEquals("Must provide an location", rejection("updateUserLocation", "lon" to "2.35"))
        assertEquals("Invalid latitude or longitude", rejection("updateUserLocation", "lat" to "abc", "lon" to "2.35"))
        assertEquals("Invalid latitude or longitude", rejection("updateUserLocation", "lat" to "48.85", "lon" to "east"))
        // None of the rejected calls stored a point.
        assertNull(AppStorage(app).getLastKnownLocation())
    }

    @Test fun echoHelpersLogAndReturnTheirArgument() {
        val values = WidgetValues()
        // Each helper returns its argument unchanged and logs it under the same tag, in call
        // order.
        val returned = listOf(AAGeolocation().getCurrentLocation("Madrid"), values.setValue("a"),
            values.getValue("b"), values.reloadWidgets("c"))
        assertEquals(listOf("Madrid", "a", "b", "c"), returned)
        assertEquals(returned, ShadowLog.getLogsForTag("Echo").map { it.msg })
    }
}
