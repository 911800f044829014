/*
 * Named hourly forecast; both fields lack defaults, so decoding requires them.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class HourlyForecast(
    val name: String,
    val hours: List<HourlyForecastItem>
)
