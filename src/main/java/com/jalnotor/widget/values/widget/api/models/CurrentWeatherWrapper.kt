/*
 * Wraps a single CurrentWeather for kotlinx.serialization, nesting it under the currentWeather
 * field.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class CurrentWeatherWrapper(
    val currentWeather: CurrentWeather
)
