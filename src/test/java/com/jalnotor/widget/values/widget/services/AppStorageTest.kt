/*
 * Exercises AppStorage's forecast cache and its per-user storage, with device-1 saved as token
 * before each test. Cache entries are given a chosen age by back-dating their Date, written
 * through the suspending setCache and read back by the city name inside them. Keys are lists of
 * RequestPayload values; the Paris key comes from WeatherRepository, so the refresh test reads
 * what refreshWeatherIfNeeded writes. Switching or deleting the token between calls is how the
 * tests show that stored values follow the user.
 */
package com.jalnotor.widget.values.widget.services

import android.location.Location
import com.calnorio.weather.AppHost
import com.jalnotor.widget.values.widget.api.RequestBuilder.DataRequiredType.CURRENT
import com.jalnotor.widget.values.widget.api.RequestBuilder.DataRequiredType.FORECAST_DAILY
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload.DataRequired
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload.ForecastHourlyLimit
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload.SavedLocation
import com.jalnotor.widget.values.widget.api.WeatherRepository
import com.jalnotor.widget.values.widget.api.models.ColorThemeDTO
import com.jalnotor.widget.values.widget.api.models.LocationDetails
import com.jalnotor.widget.values.widget.api.models.WeatherData
import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.models.CityEntity
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.TimeUnit

/** The forecast cache's rules: 15 minutes fresh, 8 hours kept, keyed by user and by the request's parameters. */
@RunWith(RobolectricTestRunner::class)
class AppStorageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val storage by lazy { AppStorage(app) }
    private val paris = Location("test").apply { latitude = 48.85; longitude = 2.35 }
    /**
     * Built by the repository's own parameter builder with no saved location and the default
     * requirements, so it matches the key the repository stores under.
     */
    private val parisKey get() = WeatherRepository.createRequestParameters(null, paris, WeatherRepository.defaultDataToGet)

    @Before fun setUp() {
        AppHost.boot()
        TokenProvider(app).saveToken("device-1")
    }

    /** An entry for [city] saved [age] milliseconds ago. */
    private fun entry(city: String, age: Long = 0) = AppStorage.CacheEntry(
        WeatherDataContainer(listOf(2.35, 48.85), LocationDetails(city), emptyList(), WeatherData(), tmzOffset = 0,
            theme = ColorThemeDTO(listOf(), listOf(), listOf(), listOf())), Date(System.currentTimeMillis() - age))

    /**
     * setCache suspends, so each write runs to completion before the test reads it.
     */
    private fun put(key: List<RequestPayload>, entry: AppStorage.CacheEntry) = runBlocking { storage.setCache(key, entry) }
    private fun cachedCity(key: List<RequestPayload> = parisKey) = storage.getCache(key)?.data?.locationDetails?.city
    private fun savedLocation(id: Int) = listOf(DataRequired(listOf(CURRENT)), SavedLocation(id))

    @Test fun theRepositoryDownloadsOnlyOnceTheEntryIsFifteenMinutesOld() {
        val fifteenMinutes = TimeUnit.MINUTES.toMillis(15)
        // Five seconds short of fifteen minutes is still fresh, so the refresh must leave the
        // cached city alone.
        put(parisKey, entry("Cached", fifteenMinutes - 5_000))
        runBlocking { WeatherRepository.refreshWeatherIfNeeded(null, paris, app) }
        assertEquals("Cached", cachedCity())
        // Exactly fifteen minutes old already counts as stale, so the refresh downloads and
        // replaces the city with Paris.
        put(parisKey, entry("Cached", fifteenMinutes))
        runBlocking { WeatherRepository.refreshWeatherIfNeeded(null, paris, app) }
        assertEquals("Paris", cachedCity())
    }

    @Test fun savingDropsEntriesEightHoursOld() {
        val eightHours = TimeUnit.HOURS.toMillis(8)
        put(savedLocation(1), entry("Kept", eightHours - 60_000))
        // Exactly eight hours old is past the limit, while one minute less is kept.
        put(savedLocation(2), entry("Expired", eightHours))
        // The old entry is not gone at once after saving, so AppHost is pumped until it
        // disappears.
        AppHost.pump { storage.getCache(savedLocation(2)) == null }
        assertNull(storage.getCache(savedLocation(2)))
        assertEquals("Kept", cachedCity(savedLocation(1)))
    }

    @Test fun everyStoredValueBelongsToTheUserOfTheToken() {
        put(parisKey, entry("Paris"))
        storage.setLastKnownLocation(paris)
        storage.saveWidgetConfiguration(7, WidgetConfiguration(city = CityEntity(101, "Home")))
        TokenProvider(app).saveToken("device-2")
        // Under another token none of the four values is visible, and the saved locations read as
        // null rather than as an empty list.
        assertEquals(listOf(null, null, null, null), listOf(cachedCity(), storage.getLastKnownLocation(),
            storage.getWidgetConfiguration(7), storage.getSavedLocations()))
        TokenProvider(app).deleteToken()
        // Saved while no token exists; the last check shows it is not found later under device-1
        // either.
        put(savedLocation(1), entry("Nobody"))
        assertNull(cachedCity(savedLocation(1)))
        TokenProvider(app).saveToken("device-1")
        assertEquals("Paris", cachedCity())
        assertEquals(48.85, storage.getLastKnownLocation()!!.latitude, 0.0)
        assertEquals(101, storage.getWidgetConfiguration(7)!!.city.id)
        assertNull(cachedCity(savedLocation(1)))
    }

    @Test fun theCacheKeyIgnoresTheOrderOfParametersAndRequirements() {
        put(listOf(DataRequired(listOf(CURRENT, FORECAST_DAILY)), ForecastHourlyLimit(36), SavedLocation(7),
            RequestPayload.Location(longitude = 2.35, latitude = 48.85)), entry("Paris"))
        val reordered = listOf(RequestPayload.Location(longitude = 2.35, latitude = 48.85), SavedLocation(7),
            ForecastHourlyLimit(36), DataRequired(listOf(FORECAST_DAILY, CURRENT)))
        assertEquals("Paris", cachedCity(reordered))
        // Order does not matter but content does: requiring only CURRENT instead of both misses
        // the entry.
        assertNull(cachedCity(reordered.dropLast(1) + DataRequired(listOf(CURRENT))))
    }
}
