/*
 * Kotlinx-serializable model carrying a single Double value named aqi.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class AQI(
    val aqi: Double
)
