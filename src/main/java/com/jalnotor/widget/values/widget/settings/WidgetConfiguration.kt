/*
 * Holds one widget's settings: the city to show weather for, two location-switching flags and four
 * weather conditions shown in slots. The settings serialize with kotlinx.serialization, and
 * createDeeplink turns them plus a widget size into a weatherscope URI.
 */
package com.jalnotor.widget.values.widget.settings

import android.net.Uri
import com.jalnotor.widget.values.widget.models.CityEntity
import com.jalnotor.widget.values.widget.models.WeatherCondition
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a decoded object missing fields falls back to current location
 * and max temperature, min temperature, humidity and wind.
 */
@Serializable
data class WidgetConfiguration(
    /// location to fetch the weather for
    var city: CityEntity = CityEntity.currentLocation,

    var didSwitchLocation: Boolean = false,

    var locationSwitchingEnabled: Boolean = false,

    var condition1: WeatherCondition = WeatherCondition.MAX_TEMPERATURE,
    var condition2: WeatherCondition = WeatherCondition.MIN_TEMPERATURE,
    var condition3: WeatherCondition = WeatherCondition.HUMIDITY,
    var condition4: WeatherCondition = WeatherCondition.WIND,
){
    fun createDeeplink(widgetSize: WidgetSize): Uri {
        // Query parameters are appended in this fixed order, and Uri.Builder encodes each value.
        val uriBuilder = Uri.Builder().scheme("weatherscope").authority("widget")
        uriBuilder.appendQueryParameter("locationSwitchingEnabled", locationSwitchingEnabled.toString())
        uriBuilder.appendQueryParameter("condition_1", condition1.getRawValue())
        uriBuilder.appendQueryParameter("condition_2", condition2.getRawValue())
        uriBuilder.appendQueryParameter("condition_3", condition3.getRawValue())
        uriBuilder.appendQueryParameter("condition_4", condition4.getRawValue())
        uriBuilder.appendQueryParameter("cityId", city.id.toString())
        // This is the numeric code, not the name; MEDIUM gives widgetSize=2, which WidgetSize.from
        // maps back.
        uriBuilder.appendQueryParameter("widgetSize", widgetSize.value.toString())

        return uriBuilder.build()
    }
}
