/*
 * Holds one decoded weather payload as a kotlinx.serialization data class, mapping snake_case JSON
 * keys onto the Kotlin property names.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only idSavedLocation and measurementSettings have defaults, so they become null when their keys
 * are absent; a missing key for any other property makes decoding fail.
 */
@Serializable
data class WeatherDataContainer(
    val location: List<Double>,
    @SerialName("location_details")
    val locationDetails: LocationDetails,
    @SerialName("user_saved_locations")
    val userSavedLocations: List<UserSavedLocation>,
    @SerialName("weather_data")
    val weatherData: WeatherData,
    @SerialName("id_saved_location")
    val idSavedLocation: Int? = null,
    @SerialName("measurement_settings")
    val measurementSettings: MeasurementSettings? = null,
    @SerialName("timezoneOffset")
    val tmzOffset: Int,
    val theme: ColorThemeDTO
)
