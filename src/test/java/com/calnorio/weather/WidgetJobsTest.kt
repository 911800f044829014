/*
 * Exercises the Glance widgets the way a launcher would. Each test boots the app, usually stores a
 * token and a last known point, and places a small or medium widget through AppHost. It then reads
 * the drawn view tree: texts come from AppHost.texts and icons from the image resources' entry
 * names. configure() stores a WidgetConfiguration and sends an update broadcast, after which the
 * tests wait for the redraw. Clicks go to the views' listeners, and the intents they start, the
 * scheduled work and the stored configuration are checked afterwards.
 */
package com.calnorio.weather

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnotor.widget.values.widget.WeatherAppWidgetReceiverMedium
import com.jalnotor.widget.values.widget.WeatherAppWidgetReceiverSmall
import com.jalnotor.widget.values.widget.api.WeatherRepository
import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.backgroundWorkers.WorkerNames
import com.jalnotor.widget.values.widget.models.WeatherCondition
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.ConditionCodeConverter
import com.jalnotor.widget.values.widget.services.TokenProvider
import com.jalnotor.widget.values.widget.services.WidgetRefresher
import com.jalnotor.widget.values.widget.settings.WidgetConfigActivity
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** The widgets as the launcher places, draws and taps them. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val small = WeatherAppWidgetReceiverSmall::class.java
    private val medium = WeatherAppWidgetReceiverMedium::class.java

    /** Boots the app signed in as [token], at [lat]/[lon] when given. */
    private fun signIn(token: String, lat: Double? = null, lon: Double = 0.0): Application = AppHost.boot().also { app ->
        TokenProvider(app).saveToken(token)
        // Without a latitude no point is stored, which leaves the widget in its no-data state.
        if (lat != null) AppStorage(app).setLastKnownLocation(Location("test").apply { latitude = lat; longitude = lon })
    }

    /** What the stand-in answered for the stored location, as the app cached it. */
    private fun forecast(app: Application): WeatherDataContainer =
        WeatherRepository.getForecast(null, AppStorage(app).getLastKnownLocation(), app)!!

    /**
     * Parent before children, depth-first, so filters keep layout order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Renders the widget's current RemoteViews into a view tree each call, so the result always
     * reflects the latest redraw.
     */
    private fun widgetViews(id: Int) =
        views(shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id))

    /** The widget's tappable views in layout order: the whole widget first, the settings button last. */
    private fun clickables(id: Int) = widgetViews(id).filter { it.hasOnClickListeners() }

    /**
     * Maps each ImageView's drawable to its resource entry name; drawables not created from a
     * resource report 0 and are dropped.
     */
    private fun images(app: Application, id: Int) = widgetViews(id).filterIsInstance<ImageView>()
        .map { shadowOf(it.drawable).createdFromResId }.filter { it != 0 }.map { app.resources.getResourceEntryName(it) }

    /** Stores [config] for widget [id] and has the launcher redraw it, until [until] shows. */
    private fun configure(app: Application, receiver: Class<out GlanceAppWidgetReceiver>, id: Int,
                          config: WidgetConfiguration, until: (List<String>) -> Boolean) {
        // The configuration is stored first, because the redraw started by the broadcast reads it
        // back.
        AppStorage(app).saveWidgetConfiguration(id, config)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The update is asynchronous; pumping stops once until holds for the widget's texts.
        AppHost.pump { until(AppHost.texts(id)) }
    }

    /**
     * Four conditions differing from each other, so each one's icon can be told apart in the drawn
     * texts.
     */
    private val chosen = WidgetConfiguration(
        condition1 = WeatherCondition.PRESSURE, condition2 = WeatherCondition.UVI,
        condition3 = WeatherCondition.FEELS_LIKE, condition4 = WeatherCondition.HUMIDITY,
    )

    @Test
    fun smallWidgetShowsConditionIconTemperatureLocationChosenConditionsAndSettingsButton() {
        val app = signIn("t3-small", 48.8566, 2.3522)
        val id = AppHost.placeWidget(small, 110, 110)
        val data = forecast(app)
        val now = data.weatherData.current!!.currentWeather
        // The first two texts are the rounded temperature with a degree sign, then the city, e.g.
        // 17.6 gives "18°".
        assertEquals(listOf("${now.temperature.roundToInt()}°", data.locationDetails.city), AppHost.texts(id).take(2))
        val icon = ConditionCodeConverter.convertToSnakeCase(now.conditionCode)
        // The icon is day or night depending on the time, so either variant is accepted.
        assertTrue(images(app, id).toString(), images(app, id).any { it == "${icon}_day" || it == "${icon}_night" })

        configure(app, small, id, chosen) { "🧱" in it }
        val texts = AppHost.texts(id)
        // Humidity is stored as a fraction: 0.634 is drawn as " 63%", with a leading space.
        assertTrue(texts.toString(), texts.containsAll(listOf("🧱", "☀️", "👕", "💧", " ${(now.humidity * 100).roundToInt()}%")))

        // The settings button is the last clickable; its intent must name the config activity and
        // carry this widget's id.
        clickables(id).last().performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(WidgetConfigActivity::class.java.name, settings.component!!.className)
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun conditionIconFollowsEachNewWeather() {
        val app = signIn("t3-condition", 48.8566, 2.3522)
        val id = AppHost.placeWidget(small, 110, 110)
        // Re-reads the stored forecast each time, so it reflects the refresh just made.
        fun icon() = ConditionCodeConverter.convertToSnakeCase(forecast(app).weatherData.current!!.currentWeather.conditionCode)
        val first = icon()
        val cities = listOf("Tokyo" to listOf(35.6762, 139.6503), "Sydney" to listOf(-33.8688, 151.2093),
            "Cairo" to listOf(30.0444, 31.2357), "New York" to listOf(40.7128, -74.0060), "Mumbai" to listOf(19.0760, 72.8777))
        // The widget is redrawn in place for each new city, until one has another condition than the first.
        for ((city, point) in cities) {
            AppStorage(app).setLastKnownLocation(Location("test").apply { latitude = point[0]; longitude = point[1] })
            // The refresh runs off the test thread while pump advances the main looper until both
            // the job and the redraw are done.
            val refresh = CoroutineScope(Dispatchers.Default).launch { WidgetRefresher.refreshAllWidgets(false, app) }
            AppHost.pump { refresh.isCompleted && AppHost.texts(id).getOrNull(1) == city }
            val icon = icon()
            assertTrue("$city $icon ${images(app, id)}", images(app, id).any { it == "${icon}_day" || it == "${icon}_night" })
            // Stops at the first city whose condition differs from the first one, since that
            // proves the icon changed; if all five match, each was still checked.
            if (icon != first) break
        }
    }

    @Test
    fun smallWidgetTellsWhyItHasNoWeather() {
        val app = AppHost.boot()
        // Places a fresh widget each time and waits until its texts contain the expected message.
        fun place(text: String) = AppHost.texts(AppHost.placeWidget(small, 110, 110) { text in it })
        assertEquals(listOf("Open the App", "Reload"), place("Open the App"))
        // Signed in, but the server knows no location of this device.
        TokenProvider(app).saveToken("t3-nowhere")
        assertEquals(listOf("No Weather Data", "Reload"), place("No Weather Data"))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Empty capabilities on the active network make it count as offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals(listOf("No network connection", "Reload"), place("No network connection"))
    }

    @Test
    fun mediumWidgetShowsCurrentWeatherConditionsAndHourlyForecast() {
        val app = signIn("t3-medium", 35.6762, 139.6503)
        val id = AppHost.placeWidget(medium, 310, 210)
        val data = forecast(app)
        val now = data.weatherData.current!!.currentWeather
        val texts = AppHost.texts(id)
        // Medium shows the same temperature and city first as the small widget.
        assertEquals(listOf("${now.temperature.roundToInt()}°", data.locationDetails.city), texts.take(2))
        val config = AppStorage(app).getWidgetConfiguration(id)!!
        // The medium layout shows each condition's label text, not only its icon.
        val labels = listOf(config.condition1, config.condition2, config.condition3, config.condition4).map { it.getText() }
        assertTrue(texts.toString(), texts.containsAll(labels))
        // The next six hours after the reading, in the location's own time, each with its temperature.
        val asOf = OffsetDateTime.parse(now.asOf)
        // Hours at or before the reading are skipped, then six are kept, each giving two strings:
        // an hour starting at 9:00 gives "09" and its rounded temperature. That yields twelve
        // strings, matched to the widget's last twelve after trimming.
        val hours = data.weatherData.forecast!!.forecastHourly!!.hours
            .filter { OffsetDateTime.parse(it.forecastStart).isAfter(asOf) }.take(6)
            .flatMap { listOf("%02d".format(OffsetDateTime.parse(it.forecastStart).hour), "${it.temperature.roundToInt()}°") }
        assertEquals(hours, texts.takeLast(12).map { it.trim() })
    }

    @Test
    fun reloadOnAnErrorWidgetRefreshesIt() {
        val app = signIn("t3-reload")
        // With a token but no point, the widget shows only the no-data message and Reload.
        val id = AppHost.placeWidget(small, 110, 110) { "Reload" in it }
        assertEquals(listOf("No Weather Data", "Reload"), AppHost.texts(id))
        AppStorage(app).setLastKnownLocation(Location("test").apply { latitude = 35.6762; longitude = 139.6503 })
        // The point is stored before Reload is clicked, so the reload can fetch Tokyo's weather.
        widgetViews(id).first { it is TextView && it.text.toString() == "Reload" }.performClick()
        AppHost.pump { "Reload" !in AppHost.texts(id) }
        assertEquals("Tokyo", AppHost.texts(id).getOrNull(1))
        assertEquals("${forecast(app).weatherData.current!!.currentWeather.temperature.roundToInt()}°", AppHost.texts(id)[0])
    }

    @Test
    fun tappingTheLocationCyclesThroughTheSavedLocations() {
        val app = signIn("t3-switch", 48.8566, 2.3522)
        val id = AppHost.placeWidget(small, 110, 110)
        val storage = AppStorage(app)
        // With switching on, the location becomes a third clickable between the whole widget and
        // the settings button.
        configure(app, small, id, storage.getWidgetConfiguration(id)!!.copy(locationSwitchingEnabled = true)) {
            clickables(id).size == 3
        }
        val saved = storage.getSavedLocations()!!
        assertTrue(saved.size > 1)
        val seen = mutableSetOf<List<String>>()
        // Walks every saved location and then the first again, so the cycle must wrap around from
        // the last to the first.
        for (next in saved + saved.first()) {
            clickables(id)[1].performClick()
            AppHost.pump {
                // Every intermediate redraw is recorded, so short-lived states are caught too.
                seen += AppHost.texts(id)
                // Both the stored city id and the drawn name must have moved on before the next
                // tap.
                storage.getWidgetConfiguration(id)!!.city.id == next.idSavedLocation && AppHost.texts(id).getOrNull(1) == next.city
            }
            assertEquals(next.city, AppHost.texts(id)[1])
        }
        // While a newly chosen city's weather is on its way.
        assertTrue(listOf("Loading...", "Reload") in seen)
    }

    @Test
    fun tappingTheWidgetOpensTheAppWithItsConfigurationAsDeepLink() {
        val app = signIn("t3-deeplink", 48.8566, 2.3522)
        for ((receiver, size) in listOf(small to 1, medium to 2)) {
            // Sizes follow size: 1 gives 110×110 for small and 2 gives 310×210 for medium.
            val id = AppHost.placeWidget(receiver, 110 + 200 * (size - 1), 110 + 100 * (size - 1))
            // Small widgets draw condition icons and medium ones draw labels, so either marker
            // shows the redraw happened.
            configure(app, receiver, id, chosen.copy(locationSwitchingEnabled = true)) { "🧱" in it || "Pressure" in it }
            // The first clickable is the whole widget, which opens MainActivity.
            clickables(id).first().performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            val link = started.data!!
            assertEquals("weatherscope://widget", "${link.scheme}://${link.host}")
            val expected = mapOf("locationSwitchingEnabled" to "true", "condition_1" to "pressure", "condition_2" to "uvi",
                "condition_3" to "feelsLike", "condition_4" to "humidity", "cityId" to "1", "widgetSize" to "$size")
            // Every query parameter is compared, so an extra or missing one fails the test.
            assertEquals(expected, link.queryParameterNames.associateWith { link.getQueryParameter(it) })
        }
    }

    @Test
    fun addingTheFirstWidgetSchedulesTheWorkersAndDeletingOneDropsItsConfiguration() {
        val app = signIn("t3-lifecycle", 48.8566, 2.3522)
        val works = WorkManager.getInstance(app)
        // Only enqueued or running work counts; cancelled or finished entries of the same unique
        // name are ignored.
        fun active(name: WorkerNames) = works.getWorkInfosForUniqueWork(name.workerName).get()
            .any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }
        val scheduled = listOf(WorkerNames.WEATHER_WIDGET_UPDATER, WorkerNames.WEATHER_RECOVERY_WORKER)
        // Nothing is scheduled before the first widget is placed.
        assertTrue(scheduled.none { active(it) })
        val id = AppHost.placeWidget(small, 110, 110)
        AppHost.pump { scheduled.all { active(it) } }
        assertTrue(scheduled.all { active(it) })

        val storage = AppStorage(app)
        assertNotNull(storage.getWidgetConfiguration(id))
        // The delete broadcast names a single widget id, and its configuration must then be
        // removed.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, small)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        AppHost.pump { storage.getWidgetConfiguration(id) == null }
        assertNull(storage.getWidgetConfiguration(id))
    }
}
