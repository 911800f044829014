/*
 * Keeps weather data for a saved city or a device location in an on-device cache, keyed by a list
 * of request parameters. The read functions only look up that cache and return its data, or null
 * on a miss or an error. The refresh functions go through refreshWeather: it can skip the download
 * while the cached entry is still valid, posts a JSON body through the Retrofit service, and
 * stores the result with a timestamp. createRequestParameters builds both the cache key and the
 * request body, so a refresh and a later read with the same arguments use equal parameters. A
 * download made without a city id is also stored under a key that has neither a city nor a
 * location, and getLastLocationForecast reads that key.
 */
package com.jalnotor.widget.values.widget.api

import android.content.Context
import android.location.Location
import android.util.Log

import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.services.AppStorage

import java.io.IOException
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException

object WeatherRepository {

    /**
     * Every read and refresh in this object uses this list, so the parameters they build all ask
     * for current, hourly and daily data.
     */
    internal val defaultDataToGet = listOf(
        RequestBuilder.DataRequiredType.CURRENT,
        RequestBuilder.DataRequiredType.FORECAST_HOURLY,
        RequestBuilder.DataRequiredType.FORECAST_DAILY,
    )

    /**
     * Returns the cached data without checking whether it is still valid, so the result can be
     * stale. It returns null when there is no entry, or when building the parameters or reading
     * the cache throws.
     */
    fun getForecast(cityId: Int?, location: Location?, context: Context): WeatherDataContainer? {
        Log.d("WeatherRepository", "Get forecast for city: $cityId, location: $location")
        return try {
            val parameters = createRequestParameters(cityId, location, defaultDataToGet)
            AppStorage(context).getCache(parameters)?.data ?: run {
                Log.d(
                    "WeatherRepository",
                    "No cached forecast for city: $cityId, location: $location",
                )
                null
            }
        } catch (e: Exception) {
            Log.e(
                "WeatherRepository",
                "❌ Failed to get cached forecast for city: $cityId, location: $location",
                e,
            )
            null
        }
    }

    /**
     * Reads the entry written by setCacheDataForLastLocation, whose key holds only the data types
     * and the hourly limit.
     */
    fun getLastLocationForecast(context: Context): WeatherDataContainer? {
        return try {
            val parameters = lastLocationParameters(defaultDataToGet)
            AppStorage(context).getCache(parameters)?.data
        } catch (e: Exception) {
            Log.e("WeatherRepository", "❌ Failed to get cached data: ${e.message}")
            null
        }
    }

    /**
     * Always downloads, even when a valid cached entry exists.
     */
    suspend fun forceRefreshWeather(cityId: Int?, location: Location?, context: Context) {
        refreshWeather(
            skipCacheCheck = true, cityId, location, context = context,
        )
    }

    /**
     * Downloads only when there is no cached entry or AppStorage reports that the entry is no
     * longer valid.
     */
    suspend fun refreshWeatherIfNeeded(cityId: Int?, location: Location?, context: Context) {
        refreshWeather(
            skipCacheCheck = false, cityId, location, context = context,
        )
    }

    private suspend fun refreshWeather(
        skipCacheCheck: Boolean,
        cityId: Int?,
        location: Location?,
        context: Context,
    ) {
        try {
            Log.d("WeatherRepository", "Start refreshing weather for city: $cityId, location: $location")

            // All cache and network work runs on the IO dispatcher. The return@withContext
            // statements below end the refresh early without writing anything.
            withContext(Dispatchers.IO) {
                val dataToGet = defaultDataToGet
                val cache = AppStorage(context)
                val parameters = createRequestParameters(cityId, location, dataToGet)

                if (!skipCacheCheck) {
                    Log.d("WeatherRepository", "Performing cache check for city: $cityId, location: $location")

                    // Check if cached data is still valid
                    val cachedData = cache.getCache(parameters)
                    // Whether the entry is still valid is decided by AppStorage.isEntryValid, not
                    // here.
                    if (cachedData != null && cache.isEntryValid(cachedData)) {
                        Log.d(
                            "WeatherRepository",
                            "Weather is not updated because cache is still valid for city: $cityId, location: $location",
                        )
                        return@withContext
                    }
                    Log.d("WeatherRepository", "Cache is invalid for city: $cityId, location: $location")
                } else {
                    Log.d("WeatherRepository", "Skip cache check for city: $cityId, location: $location")
                }

                // Try to download new data.
                val networkResponse = loadWeatherFromAPI(cityId, location, dataToGet, context)
                // If the download fails, nothing is written, so any older cached entry stays in
                // place for the read functions.
                if (networkResponse == null) {
                    Log.e(
                        "WeatherRepository",
                        "❌ No weather data fetched for city: $cityId, location: $location",
                    )
                    return@withContext
                }
                Log.d(
                    "WeatherRepository",
                    "Weather data fetched from API for city: $cityId, location: $location",
                )

                // Without a saved city the data is also cached as the last location forecast
                if (cityId == null) {
                    // In this case the data is stored twice. For example, with a null cityId and a
                    // location, one entry goes under [DataRequired, ForecastHourlyLimit(36),
                    // Location] and one under [DataRequired, ForecastHourlyLimit(36)]. If the
                    // location is also null, both writes use the same parameters.
                    setCacheDataForLastLocation(
                        networkResponse,
                        dataToGet,
                        context = context,
                    )
                }

                // Save to cache
                val cacheEntry = AppStorage.CacheEntry(networkResponse, Date())
                cache.setCache(parameters, cacheEntry)
            }
        } catch (e: IOException) {
            Log.e(
                "WeatherRepository",
                "❌ Network error for city: $cityId, location: $location: ${e.message}",
            )
        } catch (e: HttpException) {
            Log.e(
                "WeatherRepository",
                "❌ HTTP error for city: $cityId, location: $location: ${e.code()} ${e.message()}",
            )
        } catch (e: Exception) {
            Log.e(
                "WeatherRepository",
                "❌ Unexpected error for city: $cityId, location: $location: ${e.message}",
            )
        }
    }

    /**
     * Catches and logs its own failures, so a failed write here does not stop the main cache write
     * that follows it in refreshWeather.
     */
    internal suspend fun setCacheDataForLastLocation(
        data: WeatherDataContainer,
        dataToGet: List<RequestBuilder.DataRequiredType>,
        context: Context,
    ) {
        try {
            val parameters = lastLocationParameters(dataToGet)

            // Save to cache
            val cache = AppStorage(context)
            Log.d("WeatherRepository", "Saving cache for last location...")
            val cacheEntry = AppStorage.CacheEntry(data, Date())
            cache.setCache(parameters, cacheEntry)
        } catch (e: Exception) {
            Log.e(
                "WeatherRepository", "❌ Failed to create request for caching last location", e,
            )
        }
    }

    /**
     * Rebuilds the request parameters from the same arguments that refreshWeather used, so the
     * request body matches the cache key. It returns the response's data field, or null if
     * building the request or the call throws.
     */
    internal suspend fun loadWeatherFromAPI(
        cityId: Int?,
        location: Location?,
        dataToGet: List<RequestBuilder.DataRequiredType>,
        context: Context,
    ): WeatherDataContainer? {
        Log.d(
            "WeatherRepository",
            "Preparing to load network data for city: $cityId, location: $location",
        )

        return try {
            val requestBuilder = RequestBuilder(context)
            val url = requestBuilder.createURL()
            val requestParameters = createRequestParameters(
                cityId = cityId,
                location = location,
                dataToGet = dataToGet,
            )
            val bodyJson = requestBuilder.buildRequestBody(requestParameters)
            // The JSON string from RequestBuilder is sent as an application/json request body.
            val body = bodyJson.toRequestBody("application/json".toMediaType())

            val response = ApiSession.retrofitService.fetchWeather(url, body)
            Log.d(
                "WeatherRepository",
                "Did load network data for city: $cityId, location: $location: \n$response",
            )
            response.data
        } catch (e: Exception) {
            Log.e(
                "WeatherRepository",
                "❌ Failed to fetch forecast for city: $cityId, location: $location: ${e.message}",
            )
            null
        }
    }

    /**
     * These parameters leave out both the city and the location, so one shared entry holds the
     * latest download made without a city id.
     */
    private fun lastLocationParameters(
        dataToGet: List<RequestBuilder.DataRequiredType>,
    ): MutableList<RequestBuilder.RequestPayload> {
        return createRequestParameters(cityId = null, location = null, dataToGet = dataToGet)
    }

    /**
     * Parameters are added in a fixed order: the data types, an hourly forecast limit of 36, then
     * the saved city if one is given, then the coordinates if given. For example, cityId 5 with a
     * location gives four entries, and two nulls give two.
     */
    internal fun createRequestParameters(
        cityId: Int?,
        location: Location?,
        dataToGet: List<RequestBuilder.DataRequiredType>,
    ): MutableList<RequestBuilder.RequestPayload> {
        val requestParameters = mutableListOf<RequestBuilder.RequestPayload>()
        requestParameters.add(RequestBuilder.RequestPayload.DataRequired(dataToGet))
        requestParameters.add(RequestBuilder.RequestPayload.ForecastHourlyLimit(36))
        if (cityId != null) requestParameters.add(RequestBuilder.RequestPayload.SavedLocation(cityId))
        if (location != null) {
            requestParameters.add(
                RequestBuilder.RequestPayload.Location(
                    longitude = location.longitude, latitude = location.latitude,
                ),
            )
        }
        return requestParameters
    }
}
