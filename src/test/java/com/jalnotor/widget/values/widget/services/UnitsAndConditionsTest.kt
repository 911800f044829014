/*
 * Checks MeasurementUnitsManager's conversion of metric values into each unit setting, with the
 * short label shown for it, and ConditionCodeConverter's naming of condition codes. Settings go in
 * through the static setNewSettings before a manager is created, so each check runs set, then
 * create, then convert.
 */
package com.jalnotor.widget.values.widget.services

import com.jalnotor.widget.values.widget.api.models.MeasurementSettings
import com.jalnotor.widget.values.widget.services.MeasurementUnitsManager.Unit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnitsAndConditionsTest {
    private val metric = MeasurementSettings("C", "km/h", "mbar", "mm", "kilometers")

    /** Inputs are in °C, km/h, hPa, mm and km; [expected] is the same quantity in the chosen unit. */
    private fun check(settings: MeasurementSettings, type: Unit, input: Double, expected: Double, shortUnit: String) {
        MeasurementUnitsManager.setNewSettings(settings)
        val manager = MeasurementUnitsManager(RuntimeEnvironment.getApplication())
        assertEquals("$type in $settings", expected, manager.convertValue(input, type), 0.001)
        assertEquals("$type in $settings", shortUnit, manager.getShortUnit(type))
    }

    @Test
    fun everyUnitSettingConvertsAndShowsItsShortUnit() {
        // 20 °C gives 20 × 9 / 5 + 32 = 68 °F.
        check(metric.copy(measurementTempUnit = "F"), Unit.TEMPERATURE, 20.0, 68.0, "F")
        check(metric, Unit.TEMPERATURE, 20.0, 20.0, "C")
        // 36 km/h divided by 3.6 is 10 m/s; 100 km/h is about 53.9957 knots and 62.1371 mph.
        check(metric.copy(measurementWindSpeedUnit = "m/s"), Unit.WIND_SPEED, 36.0, 10.0, "m/s")
        check(metric.copy(measurementWindSpeedUnit = "knot"), Unit.WIND_SPEED, 100.0, 53.9957, "knot")
        check(metric.copy(measurementWindSpeedUnit = "mph"), Unit.WIND_SPEED, 100.0, 62.1371, "mph")
        check(metric, Unit.WIND_SPEED, 10.0, 10.0, "km/h")
        // 1000 hPa is about 29.53 inHg and 750.062 mmHg, and with the metric setting it is
        // labelled mb.
        check(metric.copy(measurementPressureUnit = "inches"), Unit.PRESSURE, 1000.0, 29.53, "inHg")
        check(metric.copy(measurementPressureUnit = "mm"), Unit.PRESSURE, 1000.0, 750.062, "mmHg")
        check(metric, Unit.PRESSURE, 1000.0, 1000.0, "mb")
        // 100 mm divided by 25.4 is 3.93701 inches, labelled with a closing quote mark rather than
        // a unit name.
        check(metric.copy(measurementPrecipUnit = "inches"), Unit.PRECIP, 100.0, 3.93701, "”")
        check(metric, Unit.PRECIP, 10.0, 10.0, "mm")
        check(metric.copy(measurementDistanceUnit = "miles"), Unit.DISTANCE, 100.0, 62.1371, "mi")
        check(metric, Unit.DISTANCE, 10.0, 10.0, "km")
    }

    @Test
    fun conditionCodesBecomeSnakeCaseButMostlyClearIsClear() {
        assertEquals("partly_cloudy", ConditionCodeConverter.convertToSnakeCase("PartlyCloudy"))
        // MostlyClear is not split into mostly_clear but mapped to plain clear.
        assertEquals("clear", ConditionCodeConverter.convertToSnakeCase("MostlyClear"))
    }
}
