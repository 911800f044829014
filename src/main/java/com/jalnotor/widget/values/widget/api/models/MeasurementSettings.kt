/*
 * Holds the units used for temperature, wind speed, pressure, precipitation and distance,
 * serialized under snake_case keys. Any field missing from serialized input falls back to a
 * locale-based value from the companion's getDefault.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.Locale

/**
 * Each property default calls getDefault() separately, so one missing field builds a whole new
 * settings object and reads the locale again.
 */
@Serializable
data class MeasurementSettings(
    @SerialName("measurement_temp_unit") val measurementTempUnit: String = getDefault().measurementTempUnit,
    @SerialName("measurement_wind_speed_unit") val measurementWindSpeedUnit: String = getDefault().measurementWindSpeedUnit,
    @SerialName("measurement_pressure_unit") val measurementPressureUnit: String = getDefault().measurementPressureUnit,
    @SerialName("measurement_precip_unit") val measurementPrecipUnit: String = getDefault().measurementPrecipUnit,
    @SerialName("measurement_distance_unit") val measurementDistanceUnit: String = getDefault().measurementDistanceUnit,
) {
    companion object {
        /** Get default measurement settings based on the user's locale */
        fun getDefault(): MeasurementSettings {

            // Only the exact string "en_US" counts, so locales such as "es_US" or "en_US_POSIX"
            // get metric units.
            val isUSA = Locale.getDefault().toString() == "en_US"

            // All five arguments are passed explicitly, so this call never reaches the property
            // defaults that would call getDefault again.
            return MeasurementSettings(
                // Use United States measurements if locale is en_US, otherwise Celsius, km/h, mbar
                measurementTempUnit = if (isUSA) "F" else "C",
                measurementWindSpeedUnit = if (isUSA) "mph" else "km/h",
                measurementPressureUnit = if (isUSA) "inches" else "mbar",
                measurementPrecipUnit = if (isUSA) "inches" else "mm",
                measurementDistanceUnit = if (isUSA) "miles" else "kilometers"
            )
        }
    }
}
