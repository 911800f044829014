/*
 * Draws a horizontal strip of forecast cells in a Glance widget, one cell per Weather entry.
 * ForecastView picks the daily or hourly cell layout for the whole strip from forecastType. Daily
 * cells show precipitation chance, a condition icon and a weekday. Hourly cells show the hour, a
 * condition icon and the temperature, which convertTempToString turns into the user's unit. Both
 * layouts format dates through DateFormatters with the same optional timezone offset, and only the
 * hourly cells colour their text from the ColorTheme.
 */
package com.jalnotor.widget.values.widget.mediumWidgetUI

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentHeight
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.Weather
import com.jalnotor.widget.values.widget.services.DateFormatters
import com.jalnotor.widget.values.widget.services.MeasurementUnitsManager
import com.jalnotor.widget.values.widget.services.entryGeneration.WeatherEntryGenerator
import com.jalnotor.widget.values.widget.ui.WeatherConditionView
import java.util.Date
import kotlin.math.roundToInt

@Composable
fun ForecastView(
    forecast: List<Weather>,
    forecastType: WeatherEntryGenerator.ForecastType,
    timezoneOffset: Int?,
    theme: ColorTheme,
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth().wrapContentHeight(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty forecast list leaves the row empty. Otherwise defaultWeight gives each Box an
        // equal share of the width, so five entries each get a fifth.
        for (i in forecast.indices) {
             Box(modifier = GlanceModifier.defaultWeight(), contentAlignment = Alignment.Center) {
                 // Only DAILY picks the daily layout. Any other ForecastType value falls through
                 // to the hourly one.
                 if (forecastType == WeatherEntryGenerator.ForecastType.DAILY) {
                     ForecastItemDaily(
                             forecast[i].precipitationChance,
                             forecast[i].conditionCode,
                             forecast[i].date,
                             forecast[i].isDaylight,
                             forecast[i].cloudCover,
                             theme,
                         timezoneOffset)
                 } else {
                     ForecastItemHourly(
                             forecast[i].date,
                             forecast[i].conditionCode,
                             forecast[i].temperatureCurrent,
                             forecast[i].isDaylight,
                             forecast[i].cloudCover,
                             theme,
                         timezoneOffset)
                 }
             }
        }
    }
}

@Composable
private fun ForecastItemHourly(
    date: Date,
    condition: String,
    temperature: Double,
    isDaylight: Boolean,
    cloudCover: Double,
    theme: ColorTheme,
    timezoneOffset: Int?,
) {
    Column(
        modifier = GlanceModifier.wrapContentSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The hour label is formatted with timezoneOffset, so it shows the forecast location's
        // hour rather than the device's.
        val hourText = DateFormatters.hourString(date, timezoneOffset)
        Text(
                text = hourText,
                style =
                TextStyle(
                    color = ColorProvider(theme.secondaryFontColor),
                    fontWeight = FontWeight.Normal
                )
        )
        WeatherConditionView(
                condition,
                isDaylight,
                cloudCover,
                modifier = GlanceModifier.size(30.dp, 28.dp).padding(top = 2.dp)
        )
        // The temperature reads LocalContext inside the composition and passes the application
        // context on to convertTempToString.
        Text(
                text = " " + convertTempToString(temperature, LocalContext.current.applicationContext),
                modifier = GlanceModifier.padding(top = 2.dp),
                style =
                TextStyle(
                    color = ColorProvider(theme.fontColor),
                    fontWeight = FontWeight.Medium
                )
        )
    }
}

@Composable
private fun ForecastItemDaily(
    pop: Double,
    condition: String,
    date: Date,
    isDaylight: Boolean,
    cloudCover: Double,
    theme: ColorTheme,
    timezoneOffset: Int?,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Precipitation chance comes in as a fraction and is turned into a whole percent by
        // truncating. For example, 0.376 becomes 37.6, then 37, shown as "37%". Out-of-range
        // values are clamped, so 1.2 shows "100%" and -0.1 shows "0%".
        Text(
            text = "${(pop * 100).toInt().coerceIn(0, 100)}%"
        )
        WeatherConditionView(
            condition,
            isDaylight,
            cloudCover,
            modifier =
            GlanceModifier.size(30.dp).padding(top = 2.dp)
        )
        // The weekday label uses the same timezone offset as the hourly labels, so dates near
        // midnight fall on the location's day.
        Text(
            text = DateFormatters.weekdayString(date, timezoneOffset)
        )
    }
}

/**
 * A new MeasurementUnitsManager is built on each call, so every cell reads the current unit
 * setting.
 */
private fun convertTempToString(temperature: Double, context: Context): String {
    val measureUnitsManager = MeasurementUnitsManager(context.applicationContext)
    val convertedValue =
        measureUnitsManager.convertValue(
            temperature,
            MeasurementUnitsManager.Unit.TEMPERATURE
        )
    // roundToInt rounds half up, so a converted 21.5 gives "22°" and -0.4 gives "0°". A NaN value
    // makes roundToInt throw.
    return convertedValue.roundToInt().toString() + "\u00b0"
}
