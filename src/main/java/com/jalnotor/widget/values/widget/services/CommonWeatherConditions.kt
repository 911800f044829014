package com.jalnotor.widget.values.widget.services

/**
 * Common weather condition codes used across the app.
 * These constants help identify specific weather conditions without magic strings.
 */
object CommonWeatherConditions {
    /**
     * Also the result for "MostlyClear", so both codes share one snake_case value.
     */
    const val CLEAR = "clear"
}
