/*
 * Serializable id-and-name city record; the companion reserves id 1 for a prebuilt entry named
 * "Current".
 */
package com.jalnotor.widget.values.widget.models

import kotlinx.serialization.Serializable

@Serializable
data class CityEntity(
    val id: Int,
    val name: String,
) {
    companion object {
        const val MY_LOCATION_ID = 1
        val currentLocation = CityEntity(MY_LOCATION_ID, "Current")
    }
}
