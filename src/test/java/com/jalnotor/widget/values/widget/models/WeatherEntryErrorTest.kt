/*
 * Checks which text createDynamicErrorEntry gives as problems pile up: with a token and a network
 * it depends only on the location switch flag, then deleting the token and finally removing the
 * network each take over the text.
 */
package com.jalnotor.widget.values.widget.models

import android.net.ConnectivityManager
import com.calnorio.weather.AppHost
import com.jalnotor.widget.values.widget.services.TokenProvider
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WeatherEntryErrorTest {
    /** Each step adds one condition, so each text must win over the ones before it. */
    @Test
    fun errorTextFollowsNetworkThenTokenThenSwitchingPriority() {
        val app = AppHost.boot()
        fun text(didSwitchLocation: Boolean) = WeatherEntry.createDynamicErrorEntry(
            WidgetConfiguration(didSwitchLocation = didSwitchLocation), app
        ).also { assertTrue(it.isError) }.errorMessage

        TokenProvider(app).saveToken("t4-user")
        assertEquals("No Weather Data", text(false))
        assertEquals("Loading...", text(true))

        TokenProvider(app).deleteToken()
        assertEquals("Open the App", text(true))

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Empty capabilities on the active network are how the device is made to look offline
        // here.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals("No network connection", text(true))
    }
}
