/*
 * Turns a list of payload items into the UTF-8 bytes of a JSON request for the widget service.
 * buildRequestBody first checks that a DataRequired item is present and that TokenProvider returns
 * a device token. It then hands off to createRequestBody, which keeps one value per key and writes
 * the inner "data" object by hand. That inner object sits as a string under "data", next to the
 * action and device id. createURL appends a millisecond timestamp to the base URL.
 */
package com.jalnotor.widget.values.widget.api

import android.content.Context
import com.jalnotor.widget.values.widget.services.TokenProvider
import org.json.JSONObject

class RequestBuilder(context: Context) {
    // MARK: - Types

    sealed class RequestPayload {
        // "data_required": [...]
        class DataRequired(val requirements: List<DataRequiredType>) : RequestPayload()

        // "location": [longitude,latitude]
        class Location(val longitude: Double, val latitude: Double) : RequestPayload()

        // "id_saved_location": ....
        class SavedLocation(val id: Int) : RequestPayload()

        // "forecastHourlyLimit": ....
        class ForecastHourlyLimit(val limit: Int) : RequestPayload()
    }

    enum class DataRequiredType(val rawValue: String) {
        CURRENT("current"),
        FORECAST_DAILY("forecastDaily"),
        FORECAST_HOURLY("forecastHourly"),
        FORECAST_NEXT_HOUR("forecastNextHour")
    }

    // MARK: - Properties
    private val tokenProvider = TokenProvider(context.applicationContext)

    // MARK: - Public Methods
    @Throws(Exception::class)
    fun buildRequestBody(parameters: List<RequestPayload>): ByteArray {
        // Validate required parameters
        if (!hasRequiredParameters(parameters)) {
            // This check runs before the token is read, so a missing DataRequired item is reported
            // even when no token exists.
            throw Exception("\u274c Missing required parameters")
        }

        val deviceId = tokenProvider.getToken()
            ?: throw Exception("\u274c Missing device token")

        // Create request body
        return createRequestBody(parameters, deviceId)
    }

    fun createURL(): String {
        // The query is the current time in milliseconds, so calls made in different milliseconds
        // get different URLs.
        return BASE_URL + "?" + System.currentTimeMillis().toString()
    }

    // MARK: - Private Helper

    private fun hasRequiredParameters(parameters: List<RequestPayload>): Boolean {
        // Only presence is checked, so a DataRequired item with an empty list still passes and
        // yields "data_required":[].
        return parameters.any { it is RequestPayload.DataRequired }
    }

    @Throws(Exception::class)
    private fun createRequestBody(
        selectedParameters: List<RequestPayload>,
        deviceId: String,
    ): ByteArray {
        // Buscar datos que vamos a usar
        var currentDataRequired: String? = null
        var currentLocationValue: String? = null
        var currentIdSavedLocation: Int? = null
        var currentForecastHourLimit: Int? = null


        // Each later item of the same kind overwrites the earlier one, so only the last Location,
        // SavedLocation, limit or requirement list is sent.
        for (data in selectedParameters) {
            when (data) {
                is RequestPayload.DataRequired -> {
                    // Sorting fixes the array order whatever the input order, e.g.
                    // [FORECAST_HOURLY, CURRENT] becomes ["current","forecastHourly"].
                    val sortedStrings = data.requirements.map { it.rawValue }.sorted()
                    currentDataRequired = JSONObject.wrap(sortedStrings)?.toString()
                }

                is RequestPayload.Location -> {
                    // Longitude comes first and both use Kotlin's Double formatting, e.g. 2.35 and
                    // 48.85 give "[2.35,48.85]".
                    currentLocationValue = "[${data.longitude},${data.latitude}]"
                }

                is RequestPayload.SavedLocation -> {
                    currentIdSavedLocation = data.id
                }

                is RequestPayload.ForecastHourlyLimit -> {
                    currentForecastHourLimit = data.limit
                }
            }
        }

        // Construir JSON interno "data"
        val dataJson = StringBuilder("{")

        currentDataRequired?.let { dataJson.append("\"data_required\":$it") }
        currentLocationValue?.let {
            // A comma is added only when a key already follows the opening brace. For example,
            // location plus a limit of 24 gives
            // {"location":[2.35,48.85],"forecastHourlyLimit":24}.
            if (!dataJson.endsWith("{")) dataJson.append(",")
            dataJson.append("\"location\":$it")
        }
        currentIdSavedLocation?.let {
            if (!dataJson.endsWith("{")) dataJson.append(",")
            dataJson.append("\"id_saved_location\":$it")
        }
        currentForecastHourLimit?.let {
            if (!dataJson.endsWith("{")) dataJson.append(",")
            dataJson.append("\"forecastHourlyLimit\":$it")
        }

        dataJson.append("}")

        // Crear JSON final
        val rootJson = mapOf(
            "action" to "get_widget_data",
            "device_id" to deviceId,
            "data" to dataJson.toString()
        )

        // Because "data" maps to a String, JSONObject writes it as a quoted, escaped string rather
        // than a nested object.
        val jsonObject = JSONObject(rootJson)
        return jsonObject.toString().toByteArray(Charsets.UTF_8)
    }
}
