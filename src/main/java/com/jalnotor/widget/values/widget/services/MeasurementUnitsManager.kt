/*
 * Converts weather values into the user's chosen measurement units and supplies the matching unit
 * labels. Settings come from a process-wide cache in the companion object. It is filled once from
 * AppStorage, or from defaults when nothing is stored, and is replaced by setNewSettings. Each
 * instance reads the cache only when it is constructed, so an instance created before
 * setNewSettings keeps the old units.
 */
package com.jalnotor.widget.values.widget.services

import android.content.Context
import android.util.Log
import com.jalnotor.widget.values.widget.api.models.MeasurementSettings

class MeasurementUnitsManager(
    context: Context
) {
    companion object {
        private var cachedSettings: MeasurementSettings? = null

        fun getCachedSettings(context: Context): MeasurementSettings {
            // Once the cache is filled, later calls return it without reading storage, and the
            // context argument is not used.
            return cachedSettings ?: run {
                val storage = AppStorage(context.applicationContext)
                val settings = storage.getMeasurementSettings() ?: MeasurementSettings.getDefault()
                cachedSettings = settings
                settings
            }
        }

        fun setNewSettings(settings: MeasurementSettings) {
            cachedSettings = settings
            Log.d("MeasurementUnitsManager", "✅ Measurement settings updated")
        }
    }

    private var settings: MeasurementSettings = getCachedSettings(context)

    enum class Unit {
        TEMPERATURE, WIND_SPEED, PRESSURE, PRECIP, DISTANCE
    }

    /**
     * Pressure has already been relabelled by getUnit, so the "inches" case here only affects
     * precipitation labels.
     */
    fun getShortUnit(type: Unit): String {
        val raw = getUnit(type)
        return when (raw) {
            "inches" -> "”"
            "miles" -> "mi"
            "kilometers" -> "km"
            else -> raw
        }
    }

    fun convertValue(value: Double, type: Unit): Double {
        return when (type) {
            // Input is Celsius; for example, 20 becomes 20 * 9 / 5 + 32 = 68 when the unit is "F".
            Unit.TEMPERATURE -> if (settings.measurementTempUnit == "F") value * 9 / 5 + 32 else value
            // Input is km/h: 36 km/h gives 10 for "m/s", about 19.4 for "knot" and about 22.4 for
            // "mph"; any other unit returns the value unchanged.
            Unit.WIND_SPEED -> when (settings.measurementWindSpeedUnit) {
                "m/s" -> value / 3.6
                "knot" -> value * 0.539957
                "mph" -> value * 0.621371
                else -> value
            }
            // The factors assume input in hPa/mbar; for example, 1013 becomes about 29.91 for
            // "inches" and about 759.8 for "mm".
            Unit.PRESSURE -> when (settings.measurementPressureUnit) {
                "inches" -> value * 0.02953
                "mm" -> value * 0.750062
                else -> value
            }
            Unit.PRECIP -> when (settings.measurementPrecipUnit) {
                "inches" -> value * 0.0393701
                else -> value
            }
            Unit.DISTANCE -> when (settings.measurementDistanceUnit) {
                "miles" -> value * 0.621371
                else -> value
            }
        }
    }

    private fun getUnit(type: Unit): String {
        return when (type) {
            Unit.TEMPERATURE -> settings.measurementTempUnit
            Unit.WIND_SPEED -> settings.measurementWindSpeedUnit
            // Stored pressure names are turned into display abbreviations, and unknown names pass
            // through as stored.
            Unit.PRESSURE -> when (settings.measurementPressureUnit) {
                "inches" -> "inHg"
                "mm" -> "mmHg"
                "mbar" -> "mb"
                else -> settings.measurementPressureUnit
            }
            Unit.PRECIP -> settings.measurementPrecipUnit
            Unit.DISTANCE -> settings.measurementDistanceUnit
        }
    }
}
