/*
 * Pairs optional current and forecast weather read from JSON; either may be absent.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class WeatherData(
    val current: CurrentWeatherWrapper? = null,
    val forecast: ForecastWrapper? = null
)
