/*
 * Holds one day's forecast as decoded by kotlinx.serialization, with the start and end times kept
 * as raw strings.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

/**
 * Only daytimeForecast has a default of null, so input without it still decodes; every other
 * property must be present.
 */
@Serializable
data class DailyForecastItem(
    val forecastStart: String,
    val forecastEnd: String,
    val conditionCode: String,
    val maxUvIndex: Int,
    val precipitationChance: Double,
    val temperatureMax: Double,
    val temperatureMin: Double,
    val windSpeedAvg: Double,
    val daytimeForecast: DailyPartForecast? = null
)
