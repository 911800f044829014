/*
 * Renders the medium-size Glance home-screen weather widget from one WeatherEntry.
 * ForecastMediumContent builds a themed, rounded background that can open the app through a
 * deeplink, optionally layers a background image, and then shows either error content or a column.
 * That column holds the current-weather block (CurrentWeather, then ConditionsView, ConditionView
 * and ConditionValueView) above a forecast strip fed by getForecastModels. All colors come from
 * entry.colorTheme, and several of them are chosen by entry.weather.isDaylight.
 */
package com.jalnotor.widget.values.widget.mediumWidgetUI

import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.LocalContext
import androidx.glance.background
import androidx.glance.action.clickable
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.jalnotor.widget.values.widget.models.Weather
import com.jalnotor.widget.values.widget.models.WeatherCondition
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.entryGeneration.WeatherEntryGenerator
import com.jalnotor.widget.values.widget.settings.WidgetSize
import com.jalnotor.widget.values.widget.settings.isWeakPhone
import com.jalnotor.widget.values.widget.smallWidgetUI.isSymbol
import com.jalnotor.widget.values.widget.ui.SettingsButtonComposable
import com.jalnotor.widget.values.widget.ui.WeatherConditionView
import com.jalnotor.widget.values.widget.ui.WeatherErrorContent
import com.jalnotor.widget.values.widget.ui.WeatherLocationView
import com.jalnotor.widget.values.widget.ui.WeatherTemperatureView
import com.jalnotor.widget.values.widget.ui.WindDirectionView

@Composable
fun ForecastMediumContent(entry: WeatherEntry, forecastType: WeatherEntryGenerator.ForecastType, glanceId: GlanceId, widgetId: Int ) {

    val applicationContext = LocalContext.current.applicationContext
    // getLaunchIntentForPackage returns null when the package has no launchable activity, so every
    // later use of launchIntent goes through a null check.
    val launchIntent: Intent? = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
    // The intent is changed in place: the deeplink carries the entry's configuration for the
    // MEDIUM size. NEW_TASK is set because the widget host is not an activity, and CLEAR_TOP
    // reuses an existing instance of the activity instead of stacking a new one.
    launchIntent?.apply {
        data = entry.configuration.createDeeplink(WidgetSize.MEDIUM)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    // Both branches build the same background chain. The only difference is whether a click action
    // is attached.
    val widgetModifier = if (launchIntent != null) {
        val baseModifier = GlanceModifier.fillMaxSize()
            .background(entry.colorTheme.getBackgroundColor(entry.weather.isDaylight))
            .cornerRadius(21.dp)
            .appWidgetBackground()

        // The widget is made clickable only when some activity resolves the intent. Otherwise it
        // still renders, but taps do nothing.
        if (launchIntent.resolveActivity(applicationContext.packageManager) != null) {
            baseModifier.clickable(actionStartActivity(launchIntent))
        } else {
            baseModifier
        }
    } else {
        // Fallback case when intent is null
        GlanceModifier.fillMaxSize()
            .background(entry.colorTheme.getBackgroundColor(entry.weather.isDaylight))
            .cornerRadius(21.dp)
            .appWidgetBackground()
    }

        Box(
            modifier = widgetModifier
        ) {

            // On devices that isWeakPhone flags, the image layer is skipped and only the solid
            // background color from the modifier shows.
            if(!isWeakPhone(applicationContext) ){
                val backgroundImage = entry.colorTheme.getBackgroundImage(applicationContext, entry.weather.isDaylight, WidgetSize.MEDIUM)

            Image(
                modifier = GlanceModifier.fillMaxSize(),
                provider = backgroundImage,
                contentDescription = null,
                contentScale = ContentScale.FillBounds
            )
            }

            // An error entry replaces the whole layout. When errorMessage is null, a fixed
            // fallback text is shown, together with a reload control.
            if (entry.isError) {
                WeatherErrorContent(
                    message = entry.errorMessage ?: "No Weather Data",
                    widgetId = widgetId,
                    theme = entry.colorTheme,
                    isDaylight = entry.weather.isDaylight,
                    showReload = true
                )
            } else {
                Column(
                    modifier = GlanceModifier.fillMaxSize().padding(bottom = 20.dp)
                ) {
                    CurrentWeather(entry, widgetId)

                    // The weighted spacer takes all leftover height, which keeps the
                    // current-weather block at the top and pushes the forecast strip down to the
                    // 20dp bottom padding.
                    Spacer(modifier = GlanceModifier.defaultWeight())

                    ForecastView(
                        forecast = getForecastModels(entry),
                        forecastType = forecastType,
                        timezoneOffset = entry.timezoneOffset,
                        theme = entry.colorTheme
                    )
                }
            }
        }
}

@Composable
internal fun CurrentWeather(entry: WeatherEntry, widgetId: Int ) {
    // The row has a fixed height of 100dp. The left Box holds the icon and temperature, and
    // ConditionsView fills the rest of the width.
    Row(
        modifier = GlanceModifier.height(100.dp).padding(start = 0.dp, end = 8.dp)
    ) {
        // A Box stacks its children, so the location column below is drawn over the same area as
        // the icon and temperature row rather than after it.
        Box(
            modifier = GlanceModifier.padding(top = 4.dp, end = 4.dp)
        ) {
            Row(
                modifier = GlanceModifier,
                verticalAlignment = Alignment.Top
            ) {
                WeatherConditionView(
                    conditionCode = entry.weather.conditionCode,
                    isDaylight = entry.weather.isDaylight,
                    cloudCover = entry.weather.cloudCover,
                    modifier = GlanceModifier.size(86.dp)
                )

                Box(
                    modifier = GlanceModifier.padding(top = 2.dp)
                ) {
                    WeatherTemperatureView(
                        temperature = entry.weather.temperatureCurrent,
                        theme = entry.colorTheme,
                        widgetSize = WidgetSize.MEDIUM
                    )
                }
            }

            // The column fills the Box's height and aligns to the bottom. This places the location
            // text under the 86dp icon, indented 20dp and at most 165dp wide.
            Column(
                modifier =  GlanceModifier
                    .fillMaxHeight()
                    .width(165.dp).padding(start = 20.dp, bottom = 4.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalAlignment = Alignment.Start
            ) {
                WeatherLocationView(
                    isGPSLocation = entry.isGPSLocation,
                    location = entry.location,
                    theme = entry.colorTheme,
                    configuration = entry.configuration,
                    locationCount = entry.savedLocationsCount,
                    scaleFontIfLargerThan = 13,
                    horizontalAlignment = Alignment.Start
                )

            }
        }

        ConditionsView(entry, widgetId)

    }
}

@Composable
private fun ConditionsView(entry: WeatherEntry, widgetId: Int) {
    // Lays out the four configured conditions as a 2x2 grid, followed by the settings button at
    // the end of the row.
    Row(
        modifier = GlanceModifier.fillMaxWidth().wrapContentHeight().padding(top = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Together with the matching weighted spacer after the grid, this centers the grid in the
        // space left of the settings button.
        Spacer(modifier = GlanceModifier.defaultWeight())

        // First column (condition1 and condition3)
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The left column shows condition1 over condition3, and the right column shows
            // condition2 over condition4. The grid therefore reads across in the order 1, 2 and
            // then 3, 4.
            ConditionView(condition = entry.configuration.condition1, entry)
            Spacer(modifier = GlanceModifier.height(8.dp))
            ConditionView(condition = entry.configuration.condition3, entry)
        }

        Spacer(modifier = GlanceModifier.width(14.dp))

        // Second column (condition2 and condition4)
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ConditionView(condition = entry.configuration.condition2, entry)
            Spacer(modifier = GlanceModifier.height(8.dp))
            ConditionView(condition = entry.configuration.condition4, entry)
        }

        Spacer(modifier = GlanceModifier.defaultWeight())


        SettingsButtonComposable(widgetId, entry.colorTheme, entry.weather.isDaylight)
    }
}

@Composable
internal fun ConditionView(condition: WeatherCondition, entry: WeatherEntry) {
    // Stacks a small 13sp label in the secondary color above the bold value from
    // ConditionValueView.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = condition.getText(),
            style = TextStyle(
                color = ColorProvider(entry.colorTheme.secondaryFontColor),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal
            )
        )

        ConditionValueView(
            condition = condition,
            entry = entry
        )
    }
}

@Composable
private fun ConditionValueView(
    condition: WeatherCondition,
    entry: WeatherEntry
) {
    // Wind direction is drawn as a 17x19dp view from entry.weather.windDirection degrees, so no
    // text value or unit is shown for it.
    if (condition == WeatherCondition.WIND_DIRECTION) {
        WindDirectionView(
            degrees = entry.weather.windDirection,
            color = entry.colorTheme.fontColor,
            modifier = GlanceModifier.width(17.dp).height(19.dp).padding(top = 2.dp)
        )
    } else {
        val context = LocalContext.current
        val applicationContext = context.applicationContext
        val unit = condition.getUnit(applicationContext)
        // A unit that isSymbol reports as a symbol is joined to the value in one bold Text; for
        // example, value "12" with a symbol unit becomes "12" followed directly by the unit. Any
        // other unit is drawn afterwards as a separate 10sp secondary-color Text.
        val text = if (unit.isSymbol()) {
            "${entry.weather.conditionValue(condition, applicationContext)}$unit"
        } else {
            entry.weather.conditionValue(condition, applicationContext)
        }

        Row {
            Text(
                text = text,
                style = TextStyle(
                    color = ColorProvider(entry.colorTheme.fontColor),
                    fontWeight = FontWeight.Bold
                )
            )
            // Repeats the isSymbol check, so the separate unit text appears only when the unit was
            // not already joined to the value.
            if (!unit.isSymbol()) {
                Text(
                    text = unit,
                    style = TextStyle(
                        color = ColorProvider(entry.colorTheme.secondaryFontColor),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Normal
                    )
                )
            }
        }
    }
}

/**
 * Returns exactly six forecast items unless the forecast is empty. Nine items are cut to the first
 * six. Four items [a, b, c, d] become [a, b, c, d, d, d], with the last item repeated to fill the
 * gap.
 */
internal fun getForecastModels(entry: WeatherEntry): List<Weather> {
    when {
        // The empty case has to be handled first, because last() on an empty list would throw
        // NoSuchElementException in the padding branch.
        entry.forecast.isEmpty() -> {
            return listOf()
        }

        entry.forecast.size >= 6 -> {
            return entry.forecast.take(6)
        }

        else -> {
            return entry.forecast +
                    MutableList(6 - entry.forecast.size) { entry.forecast.last() }
        }
    }
}
