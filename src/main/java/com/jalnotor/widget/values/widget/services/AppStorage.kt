/*
 * Keeps per-user weather data in one SharedPreferences file as Gson JSON strings. Most methods
 * first get a user id from TokenProvider and return null, a default or nothing when there is none,
 * so stored keys carry that id. Cache entries are keyed by a string built from the request
 * payloads. Saving an entry also writes the saved locations, measurement settings and theme it
 * contains under their own keys, then starts a background sweep that drops entries older than
 * eight hours. Widget configurations are keyed by app widget id plus user id, and the GlanceId
 * overloads convert to that id first.
 */
package com.jalnotor.widget.values.widget.services

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.util.Log
import androidx.core.content.edit
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload
import com.jalnotor.widget.values.widget.api.models.ColorThemeDTO
import com.jalnotor.widget.values.widget.api.models.MeasurementSettings
import com.jalnotor.widget.values.widget.api.models.UserSavedLocation
import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.toTheme
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppStorage(private val context: Context) {
    private val TAG = "AppStorage"
    private val storageKeyPrefix = "weather_cache"
    /**
     * Freshness threshold used only by isEntryValid. An entry past it stays stored until
     * cacheLifetime (8 hours) is reached, so a 30-minute-old entry is still returned by getCache
     * but reported as not valid.
     */
    private val cacheValidityDuration: Long = TimeUnit.MINUTES.toMillis(15)
    private val cacheLifetime = TimeUnit.HOURS.toMillis(8)
    private val gson: Gson = GsonBuilder()
        .create()

    /**
     * Its token serves as the user id that scopes every key this class reads or writes.
     */
    private val tokenProvider = TokenProvider(context)

    private fun getUserId(): String? {
        return tokenProvider.getToken()
    }

    data class CacheEntry(
        val data: WeatherDataContainer,
        val timestamp: Date
    )

    data class SerializableLocation(
        val latitude: Double,
        val longitude: Double
    )

    /**
     * Age is the current clock minus the stored timestamp, in milliseconds. An entry saved 10
     * minutes ago gives 600000 < 900000, so it is valid. At exactly 15 minutes it is not. A
     * timestamp in the future gives a negative age and counts as valid.
     */
    fun isEntryValid(entry: CacheEntry): Boolean {
        return (Date().time - entry.timestamp.time) < cacheValidityDuration
    }

    /**
     * Freshness is not checked here; callers pair this with isEntryValid. Returns null when there
     * is no user, no stored key or the JSON cannot be decoded.
     */
    fun getCache(parameters: List<RequestPayload>): CacheEntry? {
        val uid = getUserId()
        if (uid === null) {
            Log.e(TAG, "❌Failed to get cache data: no userId")
            return null
        }
        return try {
            val requestKeyPart = generateCacheKeyPart(parameters)
            val cacheKey = makeCacheKey(uid, requestKeyPart)
            Log.d(TAG, "Accessing cache for key: $cacheKey")
            val json = getPrefs().getString(cacheKey, null)
            if (json == null) {
                Log.d(TAG, "No cache for key: $cacheKey")
                return null
            }
            val cacheEntry = gson.fromJson(json, CacheEntry::class.java)
            cacheEntry?.let {
                Log.d(TAG, "Did access cache data for: $cacheKey")
            }
            cacheEntry
        } catch (e: Exception) {
            // Handle decoding error
            Log.e(TAG, "❌Failed to decode cache data", e)
            null
        }
    }

    /**
     * Runs on the IO dispatcher. Steps run in order: saved locations, measurement settings (only
     * when non-null), theme, the entry itself, then the expiry sweep. An exception at any step
     * skips the remaining steps and is only logged.
     */
    suspend fun setCache(parameters: List<RequestPayload>, value: CacheEntry) {
        withContext(Dispatchers.IO) {
            val uid = getUserId()
            if (uid === null) {
                Log.e(TAG, "❌Failed to save cache: no userId")
                return@withContext
            }
            try {
                val requestKeyPart = generateCacheKeyPart(parameters)
                val cacheKey = makeCacheKey(uid, requestKeyPart)
                // Writing these pieces under their own keys lets getSavedLocations,
                // getMeasurementSettings and getThemeSettings read them without decoding a whole
                // cache entry.
                setSavedLocations(value.data.userSavedLocations)
                value.data.measurementSettings?.let { setMeasurementSettings(it) }
                setThemeSettings(value.data.theme)
                val json = gson.toJson(value)
                getPrefs().edit() {
                    putString(cacheKey, json)
                }
                Log.d(TAG, "💾Cache was saved for key: $cacheKey")
                // The sweep launches its own coroutine and returns at once, so setCache does not
                // wait for it.
                clearExpiredCacheEntries()
            } catch (e: Exception) {
                Log.e(TAG, "❌Failed to encode cache data payload $parameters", e)
            }
        }
    }

    fun setLastKnownLocation(location: Location) {
        val uid = getUserId()
        if (uid === null) {
            return
        }
        val key = makeGPSLocationKey(uid)
        // Only latitude and longitude are kept. Time, accuracy and provider of the original
        // Location are lost.
        val json = gson.toJson(SerializableLocation(latitude = location.latitude, longitude = location.longitude))
        getPrefs().edit {
            putString(key, json)
            Log.d(TAG, "💾Cached gps location: $location, for widget key: $key")
        }
    }

    fun getLastKnownLocation(): Location? {
        val uid = getUserId()
        if (uid === null) {
            return null
        }
        val key = makeGPSLocationKey(uid)
        val json = getPrefs().getString(key, null) ?: return null
        return try {
            val serializableLocation = gson.fromJson(json, SerializableLocation::class.java)
            // The restored Location has the provider name "restored" and only the two coordinates
            // set.
            val androidLocation = Location("restored")
            androidLocation.latitude = serializableLocation.latitude
            androidLocation.longitude = serializableLocation.longitude
            androidLocation
        } catch (e: Exception) {
            Log.e(TAG, "❌Failed to get stored gps location", e)
            null
        }
    }

    fun deleteLastKnownLocation() {
        val uid = getUserId()
        if (uid === null) {
            return
        }
        val key = makeGPSLocationKey(uid)
        val prefs = getPrefs()
        // The key is removed only when it is present; otherwise the call just logs.
        if (prefs.contains(key)) {
            prefs.edit {
                remove(key)
                Log.d(TAG, "🗑️Deleted gps location")
            }
        } else {
            Log.d(TAG, "⚠️Tried to delete non-existing gps location")
        }
    }

    fun getSavedLocations(): List<UserSavedLocation>? {
        val uid = getUserId()
        if (uid === null) {
            return null
        }
        val jsonArray = getPrefs().getString(makeSavedLocationsKey(uid), null) ?: return null
        return try {
            // Decoding into an array class gives Gson a concrete element type, which a generic
            // List class would not carry.
            val array = gson.fromJson(jsonArray, Array<UserSavedLocation>::class.java)
            array.toList()
        } catch (e: Exception) {
            Log.e(TAG, "❌Failed to get saved locations", e)
            null
        }
    }

    fun setSavedLocations(locations: List<UserSavedLocation>) {
        val uid = getUserId()
        if (uid === null) {
            return
        }
        val prefs = getPrefs()
        val json = gson.toJson(locations)
        prefs.edit() {
            putString(makeSavedLocationsKey(uid), json)
        }
        Log.d(TAG, "💾Cached saved locations")
    }

    fun getMeasurementSettings(): MeasurementSettings? {
        val uid = getUserId()
        if (uid === null) {
            return null
        }
        val json = getPrefs().getString(makeMeasurementSettingsKey(uid), null) ?: return null
        return try {
            gson.fromJson(json, MeasurementSettings::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "❌Failed to get measurement settings", e)
            null
        }
    }

    fun setMeasurementSettings(settings: MeasurementSettings) {
        val uid = getUserId()
        if (uid === null) {
            return
        }
        val prefs = getPrefs()
        val json = gson.toJson(settings)
        prefs.edit() {
            putString(makeMeasurementSettingsKey(uid), json)
        }
        // Besides storing the settings, this hands them to MeasurementUnitsManager on every call,
        // including calls made from setCache.
        MeasurementUnitsManager.setNewSettings(settings)
        Log.d(TAG, "💾Cached measurement settings")
    }

    /**
     * Without a user id nothing is saved.
     */
    fun saveWidgetConfiguration(widgetId: Int, config: WidgetConfiguration) {
        val uid = getUserId()
        if (uid === null) {
            return
        }
        saveWidgetConfiguration(makeWidgetConfigKey(widgetId, uid), config)
    }
    /**
     * The GlanceId is turned into the platform app widget id, then the same path as the Int
     * overload is taken.
     */
    fun saveWidgetConfiguration(glanceId: GlanceId, config: WidgetConfiguration) {
        val widgetAppManager = GlanceAppWidgetManager(context)
        val widgetId = widgetAppManager.getAppWidgetId(glanceId)
        saveWidgetConfiguration(widgetId, config)
    }

    /**
     * Writes under a fully built key without checking the user. The public overloads build the
     * key.
     */
    private fun saveWidgetConfiguration(key: String, config: WidgetConfiguration) {
        val prefs = getPrefs()
        val json = gson.toJson(config)
        prefs.edit {
            putString(key, json)
            Log.d(TAG, "💾Cached configuration for widget key: $key")
        }
    }

    fun getWidgetConfiguration(widgetId: Int): WidgetConfiguration? {
        val uid = getUserId()
        if (uid === null) {
            return null
        }
        return getWidgetConfiguration(makeWidgetConfigKey(widgetId, uid))
    }

    private fun getWidgetConfiguration(key: String): WidgetConfiguration? {
        val prefs = getPrefs()
        val json = prefs.getString(key, null) ?: return null
        return try {
            gson.fromJson(json, WidgetConfiguration::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "❌Failed to load configuration for widget key: $key", e)
            null
        }
    }

    fun getOrCreateWidgetConfiguration(glanceId: GlanceId): WidgetConfiguration {
        val widgetAppManager = GlanceAppWidgetManager(context)
        val widgetId = widgetAppManager.getAppWidgetId(glanceId)
        return getOrCreateWidgetConfiguration(widgetId)
    }

    /**
     * With no user id, a default configuration is returned and not saved.
     */
    fun getOrCreateWidgetConfiguration(widgetId: Int): WidgetConfiguration {
        val uid = getUserId()
        if (uid === null) {
            return WidgetConfiguration()
        }
        return getOrCreateWidgetConfiguration(makeWidgetConfigKey(widgetId, uid))
    }

    /**
     * getWidgetConfiguration returns null for a missing key and also for JSON it cannot decode. In
     * both cases a default configuration is written over the key.
     */
    private fun getOrCreateWidgetConfiguration(key: String): WidgetConfiguration {
        // Try to load existing configuration first
        var configuration = getWidgetConfiguration(key)

        // If no configuration exists, create and save a new one
        if (configuration == null) {
            configuration = WidgetConfiguration()
            saveWidgetConfiguration(key, configuration)
            Log.d(TAG, "Created new configuration for widget key: $key")
        }

        return configuration
    }

    fun deleteWidgetConfiguration(widgetId: Int) {
        val uid = getUserId()
        if (uid === null) {
            return
        }
        deleteWidgetConfiguration(makeWidgetConfigKey(widgetId, uid))
    }

    private fun deleteWidgetConfiguration(key: String) {
        val prefs = getPrefs()

        if (prefs.contains(key)) {
            prefs.edit {
                remove(key)
                Log.d(TAG, "🗑️Deleted configuration for widget key: $key")
            }
        } else {
            Log.d(TAG, "⚠️Tried to delete non-existing widget configuration for key: $key")
        }
    }

    /**
     * The theme is stored in DTO form, as given to setThemeSettings, and converted with toTheme
     * only when read.
     */
    fun getThemeSettings(): ColorTheme? {
        val uid = getUserId()
        if (uid === null) {
            return null
        }
        val jsonString = getPrefs().getString(makeThemeSettingsKey(uid), null) ?: return null
        return try {
            val dto = gson.fromJson(jsonString, ColorThemeDTO::class.java)
            dto.toTheme()
        } catch (e: Exception) {
            Log.e(TAG, "❌Failed to get theme settings", e)
            null
        }
    }

    fun setThemeSettings(theme: ColorThemeDTO) {
        val uid = getUserId()
        if (uid === null) {
            return
        }
        val prefs = getPrefs()
        val json = gson.toJson(theme)
        prefs.edit() {
            putString(makeThemeSettingsKey(uid), json)
        }
        Log.d(TAG, "💾Cached theme settings")
    }

    /**
     * Removes only keys that start with "weather_cache_<uid>_", that is, this user's cache
     * entries. Saved locations, settings, theme, GPS location and widget configurations use other
     * prefixes and are kept.
     */
    fun clearCache() {
        Log.d(TAG, "Cleaning cache...")
        val uid = getUserId()
        if (uid === null) {
            return
        }
        val prefs = getPrefs()
        val allKeys = prefs.all.keys
            .filter { it.startsWith("${storageKeyPrefix}_${uid}_") }
        prefs.edit() {
            allKeys.forEach {
                remove(it)
                Log.d(TAG, "🗑️Removed cache for key: $it")
            }
        }
        Log.d(TAG, "Cache cleaned")
    }

    /**
     * Unlike isEntryValid, this uses the 8-hour cacheLifetime. An entry 9 hours old gives 32400000
     * ≥ 28800000 and is removed. All removals go into one editor that is applied once at the end.
     */
    private fun clearExpiredCacheEntries() {
        Log.d(TAG, "Start cleaning expired cache...")
        CoroutineScope(Dispatchers.IO).launch {
            // The user id is read again inside the coroutine, so a missing user at that point ends
            // the sweep without changes.
            val uid = getUserId() ?: return@launch
            val prefs = getPrefs()
            val edit = prefs.edit()
            // Get this user's cache keys from SharedPreferences
            val allKeys = prefs.all.keys
                .filter { it.startsWith("${storageKeyPrefix}_${uid}_") }

            allKeys.forEach { key ->
                // Get the cached JSON string
                val jsonString = prefs.getString(key, null) ?: return@forEach
                // Convert JSON back to CacheEntry
                val entry = try {
                    // An entry that cannot be decoded is logged and kept, not removed.
                    gson.fromJson(jsonString, CacheEntry::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, "❌Failed remove expired cache for key: $key", e)
                    return@forEach
                }
                if (((Date().time - entry.timestamp.time) >= cacheLifetime)) {
                    edit.remove(key)
                    Log.d(TAG, "🗑️Removed expired cache for key: $key")
                }
            }
            edit.apply()
            Log.d(TAG, "Expired cache cleaned")
        }
    }

    /**
     * Sorting by the same string that is emitted makes the key independent of payload order. For
     * example, [Location(1.0, 2.0), SavedLocation(7)] and its reverse both give
     * "Location:1.0,2.0|SavedLocation:7". Requirements are sorted by name and then joined by
     * rawValue. An empty list gives an empty string, so the key ends in "_".
     */
    private fun generateCacheKeyPart(parameters: List<RequestPayload>): String {
        return parameters
            .sortedBy {
                when (it) {
                    is RequestPayload.DataRequired -> "DataRequired:${it.requirements.sortedBy { it.name }.joinToString(",") { it.rawValue }}"
                    is RequestPayload.Location -> "Location:${it.latitude},${it.longitude}"
                    is RequestPayload.SavedLocation -> "SavedLocation:${it.id}"
                    is RequestPayload.ForecastHourlyLimit -> "ForecastHourlyLimit:${it.limit}"
                }
            }
            .joinToString("|") {
                when (it) {
                    is RequestPayload.DataRequired -> "DataRequired:${it.requirements.sortedBy { it.name }.joinToString(",") { it.rawValue }}"
                    is RequestPayload.Location -> "Location:${it.latitude},${it.longitude}"
                    is RequestPayload.SavedLocation -> "SavedLocation:${it.id}"
                    is RequestPayload.ForecastHourlyLimit -> "ForecastHourlyLimit:${it.limit}"
                }
            }
    }
    /**
     * Every kind of key (cache, settings, locations, widget configurations) lives in this one
     * preferences file.
     */
    private fun getPrefs() = context.getSharedPreferences("weather_cache", Context.MODE_PRIVATE)
    private fun makeCacheKey(userId: String, requestKey: String): String {
        return "${storageKeyPrefix}_${userId}_$requestKey"
    }
    private fun makeSavedLocationsKey(userId: String): String {
        return "saved_locations_$userId"
    }
    private fun makeMeasurementSettingsKey(userId: String): String {
        return "measurement_settings_$userId"
    }
    /**
     * Widget 42 for user u gives "widget_config_AppWidgetId(appWidgetId=42)_u". Reads and deletes
     * must use this same format to find the entry.
     */
    private fun makeWidgetConfigKey(widgetId: Int, userId: String): String {
        return "widget_config_AppWidgetId(appWidgetId=$widgetId)_$userId"
    }
    private fun makeThemeSettingsKey(userId: String): String {
        return "theme_settings_$userId"
    }
    private fun makeGPSLocationKey(userId: String): String {
        return "gps_location_$userId"
    }
}
