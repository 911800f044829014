package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class LocationDetails(
    val city: String? = null
) {
    // The city name as it is displayed
    val formattedCityName: String?
        get() {
            // Returns city unchanged, so it is null whenever city is absent.
            return city
        }

}
