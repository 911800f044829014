package com.calnorio.weather

import com.jalnotor.widget.values.widget.WeatherAppWidgetReceiverSmall
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun smoke() {
        AppHost.boot()
        val bridge = AppHost.launch()
        println(bridge.call("WidgetValues", "saveUserId", JSONObject().put("user_id", "dev-1")))
        println(bridge.call("WidgetValues", "updateUserLocation", JSONObject().put("lat", "48.85").put("lon", "2.35")))
        val id = AppHost.placeWidget(WeatherAppWidgetReceiverSmall::class.java, 110, 110)
        println(AppHost.texts(id))
        println(bridge.call("WidgetValues", "refreshAllWidgetsData", JSONObject().put("forceRefresh", true)))
        AppHost.pump(java.time.Duration.ofSeconds(5))
        println(AppHost.texts(id))
    }
}
