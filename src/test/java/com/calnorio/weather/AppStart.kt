package com.calnorio.weather

import com.jalnotor.widget.values.widget.WeatherAppWidgetReceiverMedium
import com.jalnotor.widget.values.widget.WeatherAppWidgetReceiverSmall
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.Duration

/**
 * The app's start in its host (see README): boots the app, launches MainActivity, posts each message of the
 * file named by -Dcalls to the bridge and prints what comes back, then places a small and a medium widget and
 * prints what they show. Not part of the test run: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AppHost.boot()
        println("weather service: ${AppHost.server.baseUrl()}")
        val bridge = AppHost.launch()
        for (name in listOf("WidgetValues", "AAGeolocation", "AdAttribution", "Purchases")) {
            println("plugin $name: ${bridge.activity.bridge.getPlugin(name)?.instance?.javaClass?.name ?: "not loaded"}")
        }
        var printed = 0
        fun printReceived() {
            while (printed < bridge.received.size) println("<- ${bridge.received[printed++]}")
        }
        File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE")).readLines()
            .filter { it.isNotBlank() }
            .forEach { line ->
                println("-> $line")
                bridge.post(JSONObject(line))
                printReceived()
            }
        AppHost.pump(Duration.ofSeconds(2))
        printReceived()
        println("small widget: ${AppHost.texts(AppHost.placeWidget(WeatherAppWidgetReceiverSmall::class.java, 110, 110))}")
        println("medium widget: ${AppHost.texts(AppHost.placeWidget(WeatherAppWidgetReceiverMedium::class.java, 310, 210))}")
    }
}
