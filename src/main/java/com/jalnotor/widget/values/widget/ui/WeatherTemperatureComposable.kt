/*
 * Shows the current temperature as a single bold line. The value is converted with
 * MeasurementUnitsManager, rounded to a whole number and followed by a degree sign. The font size
 * steps down as that text gets longer, and the widget size decides one of the steps.
 */
package com.jalnotor.widget.values.widget.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.layout.wrapContentHeight
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.services.MeasurementUnitsManager
import com.jalnotor.widget.values.widget.settings.WidgetSize

import kotlin.math.roundToInt

@Composable
fun WeatherTemperatureView(
    temperature: Double,
    theme: ColorTheme,
    widgetSize: WidgetSize,
    modifier: GlanceModifier = GlanceModifier
) {
    val context = LocalContext.current
    val appCtx = context.applicationContext

    // The conversion and formatting run again only when the temperature value changes.
    val temperatureText = remember(temperature) {
        val manager = MeasurementUnitsManager(appCtx)
        val converted = manager.convertValue(
            temperature,
            MeasurementUnitsManager.Unit.TEMPERATURE
        ).roundToInt()
        "$converted°"
    }

    // The degree sign counts toward the length. For example, "7°" gets 47sp, "-12°" (4 characters)
    // gets 40sp on SMALL and 43sp otherwise, and "-105°" (5 characters) gets 30sp.
    val textFontSize = when {
        temperatureText.length > 4 -> 30.sp
        temperatureText.length > 3 -> if (widgetSize == WidgetSize.SMALL) 40.sp else 43.sp
        else -> 47.sp
    }

    Text(
        text = temperatureText,
        modifier = modifier.wrapContentHeight(),
        style = TextStyle(
            color = ColorProvider(theme.fontColor),
            fontSize = textFontSize,
            fontWeight = FontWeight.Bold
        ),
        maxLines = 1
    )
}
