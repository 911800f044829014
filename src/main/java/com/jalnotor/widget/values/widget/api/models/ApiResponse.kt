/*
 * Serializable envelope pairing a status string with optional data that defaults to null when
 * absent.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse(
    val status: String,
    val data: WeatherDataContainer? = null
)
