/*
 * Checks three widget rules: which arrow drawable shows a wind direction, how the medium widget's
 * forecast row is sized, and where the location switch action moves a widget. The arrow test
 * renders a Glance composition into Android views and reads the resource id of each ImageView; the
 * row test calls getForecastModels on a placeholder entry; the switch test saves locations and a
 * widget configuration, runs LocationSwitchAction for a registered widget id and reads the stored
 * city back.
 */
package com.jalnotor.widget.values.widget.ui

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Column
import com.calnorio.weather.AppHost
import com.jalnotor.widget.values.R
import com.jalnotor.widget.values.widget.WeatherAppWidgetReceiverSmall
import com.jalnotor.widget.values.widget.api.models.UserSavedLocation
import com.jalnotor.widget.values.widget.mediumWidgetUI.getForecastModels
import com.jalnotor.widget.values.widget.models.CityEntity
import com.jalnotor.widget.values.widget.models.Weather
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.TokenProvider
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetUiRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth first in child order, so the images come out in the order the arrows were composed.
     */
    private fun images(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun windArrowRoundsToTheNearest30DegreesInTheTextsContrastColour() {
        // 15 rounds up to 30, 350 rounds to 360 and shows as 0, and -30 wraps to 330; 100 rounds
        // to 90, and Color.Black selects the black variant.
        val cases = listOf(15 to Color.White, 350 to Color.White, -30 to Color.White, 100 to Color.Black)
        val widget = object : GlanceAppWidget() {
            override suspend fun provideGlance(context: Context, id: GlanceId) = provideContent {
                Column { cases.forEach { (degrees, color) -> WindDirectionView(degrees, color) } }
            }
        }
        // compose gives remote views, which apply inflates into a real view tree for the shadows
        // to inspect.
        val view = runBlocking { widget.compose(app) }.apply(app, FrameLayout(app))
        assertEquals(
            listOf(R.drawable.arrow_30, R.drawable.arrow_0, R.drawable.arrow_330, R.drawable.arrow_90_black),
            images(view).map { shadowOf(it.drawable).createdFromResId }
        )
    }

    @Test
    fun mediumForecastRowIsPaddedWithTheLastDayOrCutToSix() {
        // Temperatures 1 to 8 mark each day's position in the row.
        val days = (1..8).map { Weather.emptyPlaceholder.copy(temperatureCurrent = it.toDouble()) }
        fun row(n: Int) = getForecastModels(WeatherEntry.placeholderEntry(WidgetConfiguration()).copy(forecast = days.take(n)))
            .map { it.temperatureCurrent.toInt() }
        assertEquals(emptyList<Int>(), row(0))
        // Four days are padded to six by repeating the fourth, while zero days stay an empty row.
        assertEquals(listOf(1, 2, 3, 4, 4, 4), row(4))
        assertEquals(listOf(1, 2, 3, 4, 5, 6), row(8))
    }

    /** One widget per case (ids the weather stand-in does not know, so no refresh replaces the saved list). */
    @Test
    fun locationSwitchGoesToTheNextSavedLocationAndWrapsToTheFirst() {
        AppHost.boot()
        TokenProvider(app).saveToken("t4-user")
        val storage = AppStorage(app)
        storage.setSavedLocations(listOf(UserSavedLocation(901, city = "Oslo"), UserSavedLocation(902)))
        val oslo = CityEntity(901, "Oslo")
        fun switchFrom(widgetId: Int, city: CityEntity?): CityEntity {
            // The id is registered under the small widget's receiver before its Glance id is
            // looked up.
            val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, WeatherAppWidgetReceiverSmall::class.java) }
            shadowOf(AppWidgetManager.getInstance(app)).putWidgetInfo(widgetId, info)
            // A null city leaves nothing saved, so the action starts from a new configuration.
            if (city != null) storage.saveWidgetConfiguration(widgetId, WidgetConfiguration(city = city))
            val glanceId = GlanceAppWidgetManager(app).getGlanceIdBy(widgetId)
            // The action runs on an IO coroutine while the test thread pumps AppHost; await then
            // rethrows any failure from it.
            val tap = CoroutineScope(Dispatchers.IO).async { LocationSwitchAction().onAction(app, glanceId, actionParametersOf()) }
            AppHost.pump { tap.isCompleted }
            runBlocking { tap.await() }
            return storage.getOrCreateWidgetConfiguration(widgetId).city
        }
        assertEquals(oslo, switchFrom(1, null)) // the current location is not saved: first
        assertEquals(CityEntity(902, "Unknown"), switchFrom(2, oslo)) // next; no name given
        assertEquals(oslo, switchFrom(3, CityEntity(902, "Unknown"))) // last wraps to first
        storage.setSavedLocations(emptyList())
        assertEquals(CityEntity.currentLocation, switchFrom(4, null)) // nothing to switch to
    }
}
