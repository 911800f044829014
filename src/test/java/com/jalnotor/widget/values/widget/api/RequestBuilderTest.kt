/*
 * Builds request bodies from lists of RequestPayload values and parses them back as JSON to pin
 * down their exact shape. A token is saved through TokenProvider before any build that should
 * succeed, and the second test saves it halfway through, so each expectation depends on the order
 * of saving and building.
 */
package com.jalnotor.widget.values.widget.api

import com.calnorio.weather.AppHost
import com.jalnotor.widget.values.widget.api.RequestBuilder.DataRequiredType.CURRENT
import com.jalnotor.widget.values.widget.api.RequestBuilder.DataRequiredType.FORECAST_DAILY
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload.DataRequired
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload.ForecastHourlyLimit
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload.Location
import com.jalnotor.widget.values.widget.api.RequestBuilder.RequestPayload.SavedLocation
import com.jalnotor.widget.values.widget.services.TokenProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The body of the weather request: action, device token, and the parameters as a JSON text under "data". */
@RunWith(RobolectricTestRunner::class)
class RequestBuilderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { AppHost.boot() }

    @Test fun writesTheParametersWithTheDeviceToken() {
        TokenProvider(app).saveToken("device-1")
        // buildRequestBody returns bytes, so the body is decoded as UTF-8 before parsing; the
        // payloads are given in an order unlike the one expected under data.
        val body = JSONObject(String(RequestBuilder(app).buildRequestBody(listOf(SavedLocation(7), ForecastHourlyLimit(36),
            Location(longitude = 2.35, latitude = 48.85), DataRequired(listOf(FORECAST_DAILY, CURRENT)))), Charsets.UTF_8))
        assertEquals("get_widget_data", body.getString("action"))
        assertEquals("device-1", body.getString("device_id"))
        // data is compared as one string, so the key order, the requirements as current then
        // forecastDaily, and the location as longitude then latitude must all stay as they are.
        assertEquals("""{"data_required":["current","forecastDaily"],"location":[2.35,48.85],""" +
            """"id_saved_location":7,"forecastHourlyLimit":36}""", body.getString("data"))
    }

    @Test fun refusesARequestWithoutDataRequiredOrWithoutToken() {
        val builder = RequestBuilder(app)
        // No token has been saved yet in this test, so even a list that carries DataRequired is
        // refused for the token.
        assertEquals("\u274c Missing device token",
            assertThrows(Exception::class.java) { builder.buildRequestBody(listOf(DataRequired(listOf(CURRENT)))) }.message)
        TokenProvider(app).saveToken("device-1")
        // Once a token exists, a list without DataRequired is refused for its parameters instead.
        assertEquals("\u274c Missing required parameters",
            assertThrows(Exception::class.java) { builder.buildRequestBody(listOf(SavedLocation(7))) }.message)
    }
}
