/*
 * Groups a name with its list of daily forecast items; both fields are required when decoding.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ForecastDailyWrapper(
    val name: String,
    val days: List<DailyForecastItem>
)
