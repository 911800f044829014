/*
 * Optional hourly and daily forecasts; a missing key decodes to null.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ForecastWrapper(
    val forecastHourly: HourlyForecast? = null,
    val forecastDaily: ForecastDailyWrapper? = null
)
