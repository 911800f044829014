/*
 * Holds a saved location read from JSON and derives the name to display for it.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserSavedLocation(
    @SerialName("id_saved_location") val idSavedLocation: Int,
    val name: String? = null,
    val city: String? = null
) {
    /**
     * Uses city, or name when city is null, so the result is null only when both are missing.
     */
    val formattedCityName: String?
        get() = city ?: name
}
