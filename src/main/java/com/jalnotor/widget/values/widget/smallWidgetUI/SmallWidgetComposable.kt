/*
 * Renders the small home-screen weather widget with Glance from a single WeatherEntry.
 * SmallWidgetComposable draws the themed rounded background, an optional background image, and
 * then either error content or ForecastContent. ForecastContent stacks three blocks:
 * MainComposable, which overlays the condition icon with the temperature and location; StatusBar,
 * which shows four configured conditions; and the settings button. Each condition cell passes
 * through ConditionView for its icon and ConditionValueView for its value. In ConditionValueView,
 * isSymbol decides whether the unit is glued to the value or shown on its own line beneath it.
 */
package com.jalnotor.widget.values.widget.smallWidgetUI

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.layout.wrapContentSize
import androidx.glance.layout.wrapContentWidth
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.jalnotor.widget.values.R
import com.jalnotor.widget.values.widget.models.WeatherCondition
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.settings.WidgetSize
import com.jalnotor.widget.values.widget.settings.isWeakPhone
import com.jalnotor.widget.values.widget.ui.SettingsButtonComposable
import com.jalnotor.widget.values.widget.ui.WeatherConditionView
import com.jalnotor.widget.values.widget.ui.WeatherErrorContent
import com.jalnotor.widget.values.widget.ui.WeatherLocationView
import com.jalnotor.widget.values.widget.ui.WeatherTemperatureView
import com.jalnotor.widget.values.widget.ui.WindDirectionView
import com.jalnotor.widget.values.widget.ui.luminance

@Composable
fun SmallWidgetComposable(entry: WeatherEntry, widgetId: Int, glanceId: GlanceId, context: Context) {

    // The modifier is built one of three ways. If the package manager returns no launch intent,
    // the widget gets the plain background. If an intent exists but resolves to no activity, it
    // gets the same background with no click. Only when the intent resolves does it also become
    // clickable. All three share full size, the theme color for the current daylight state, 21dp
    // corners and appWidgetBackground.
    Box(
        modifier = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launchIntent ->
            launchIntent.data = entry.configuration.createDeeplink(WidgetSize.SMALL)
            // NEW_TASK starts the activity in its own task, and CLEAR_TOP removes activities above
            // an existing instance of it.
            launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )

            // Only make the widget clickable if the launch intent resolves to an activity
            val packageManager = context.packageManager
            val isAppInstalled = launchIntent.resolveActivity(packageManager) != null

            if (isAppInstalled) {
                GlanceModifier
                    .fillMaxSize()
                    .background(entry.colorTheme.getBackgroundColor(entry.weather.isDaylight))
                    .cornerRadius(21.dp)
                    .appWidgetBackground()
                    .clickable(actionStartActivity(launchIntent))
            } else {
                GlanceModifier
                    .fillMaxSize()
                    .background(entry.colorTheme.getBackgroundColor(entry.weather.isDaylight))
                    .cornerRadius(21.dp)
                    .appWidgetBackground()
            }
        } ?: GlanceModifier.fillMaxSize()
            .background(entry.colorTheme.getBackgroundColor(entry.weather.isDaylight))
            .cornerRadius(21.dp)
            .appWidgetBackground()
    ) {

        // When isWeakPhone returns true, the image layer is skipped and only the solid background
        // color from the modifier shows.
        if (!isWeakPhone(context = context)) {
            // FillBounds stretches the themed image to the widget's bounds without keeping its
            // aspect ratio.
            Image(
                provider = entry.colorTheme.getBackgroundImage(
                    context,
                    entry.weather.isDaylight,
                    WidgetSize.SMALL
                ),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }

        // If errorMessage is null, the error view falls back to "No Weather Data", and it always
        // offers a reload here.
        if (entry.isError) {
            WeatherErrorContent(
                message = entry.errorMessage ?: "No Weather Data",
                widgetId = widgetId,
                theme = entry.colorTheme,
                isDaylight = entry.weather.isDaylight,
                showReload = true
            )
        } else {
            ForecastContent(entry, widgetId)
        }
    }
}

@Composable
fun ForecastContent(entry: WeatherEntry, widgetId: Int) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(8.dp),

        verticalAlignment = Alignment.CenterVertically
    ){
        // The three spacers with defaultWeight split the leftover height equally. This gives equal
        // gaps above the main block, below it, and between the status bar and the settings button.
        Spacer(modifier = GlanceModifier.defaultWeight())
        MainComposable(entry = entry)
        Spacer(modifier = GlanceModifier.defaultWeight())
        StatusBar(
            entry = entry,
            modifier = GlanceModifier.padding(horizontal = 16.dp)

        )
        Spacer(modifier = GlanceModifier.defaultWeight())
        SettingsButtonComposable(
            appWidgetId = widgetId,
            theme = entry.colorTheme,
            isDaylight = entry.weather.isDaylight
        )
    }

}

@Composable
fun MainComposable(entry: WeatherEntry) {
    // The Column and Row share the same 100dp-high box, so the temperature and location Row is
    // drawn on top of the condition icon rather than beside it.
    Box(modifier = GlanceModifier.fillMaxWidth().height(100.dp)) {
        Column(
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.End,

        ) {
            WeatherConditionView(
                conditionCode = entry.weather.conditionCode,
                isDaylight = entry.weather.isDaylight,
                cloudCover = entry.weather.cloudCover,
                modifier = GlanceModifier
                    .size(86.dp)
            )

        }

        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End,
            verticalAlignment = Alignment.Top
        ) {
            // This weighted spacer takes all free width, pushing the 110dp column against the
            // right edge.
            Spacer(modifier = GlanceModifier.defaultWeight())
            Column(
                modifier = GlanceModifier.width(110.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The temperature and location views each take defaultWeight inside the column, so
                // they split its height between them.
                WeatherTemperatureView(
                    temperature = entry.weather.temperatureCurrent,
                    theme = entry.colorTheme,
                    widgetSize = WidgetSize.SMALL,
                    modifier = GlanceModifier.defaultWeight()
                        .wrapContentSize()
                        .padding(start = 16.dp)
                )

                WeatherLocationView(
                    isGPSLocation = entry.isGPSLocation,
                    location = entry.location,
                    theme = entry.colorTheme,
                    configuration = entry.configuration,
                    locationCount = entry.savedLocationsCount,
                    modifier = GlanceModifier.defaultWeight()
                        .wrapContentHeight()
                        .wrapContentWidth(),
                    horizontalAlignment = Alignment.End
                )

            }

        }
    }
}

@Composable
fun StatusBar(entry: WeatherEntry, modifier: GlanceModifier = GlanceModifier) {
    Row(
        modifier = modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // The cells always come from the configuration's four condition slots in order. Because
        // the index check stops at 3, a spacer goes between cells but not after the last one,
        // giving four cells with three equal gaps.
        listOf(
            entry.configuration.condition1,
            entry.configuration.condition2,
            entry.configuration.condition3,
            entry.configuration.condition4
        ).forEachIndexed { index, condition ->
            ConditionView(entry, condition)
            if (index < 3) {
                Spacer(modifier = GlanceModifier.defaultWeight())
            }
        }
    }
}

@Composable
fun ConditionView(entry: WeatherEntry, condition: WeatherCondition) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    )
    {
        // Maximum and minimum temperature show an arrow image instead of a text icon: arrow_0 for
        // maximum and arrow_180 for minimum. The light arrow is used when the font color's
        // luminance is above 0.5. For example, a white font with luminance near 1.0 picks arrow_0,
        // while a black font with luminance near 0 picks arrow_0_black.
        if (condition == WeatherCondition.MAX_TEMPERATURE || condition == WeatherCondition.MIN_TEMPERATURE)
            Image(
                provider = ImageProvider(
                    when (condition) {
                        WeatherCondition.MAX_TEMPERATURE -> if (entry.colorTheme.fontColor.luminance() > 0.5) R.drawable.arrow_0 else R.drawable.arrow_0_black
                        else -> if (entry.colorTheme.fontColor.luminance() > 0.5) R.drawable.arrow_180 else R.drawable.arrow_180_black
                    }
                ),
                contentDescription = "Wind direction",
                modifier = GlanceModifier
                    .height(24.dp)
                    .padding(vertical = 2.dp)

            )
        else
            Text(
                text = condition.getIconString(),
                modifier = GlanceModifier
                    .height(24.dp)
                    .wrapContentWidth(),
                style = TextStyle(
                    color = ColorProvider(entry.colorTheme.fontColor),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            )

        ConditionValueView(entry, condition)
    }
}

@Composable
fun ConditionValueView(entry: WeatherEntry, condition: WeatherCondition) {
    // Wind direction is drawn by WindDirectionView from the degree value in a 15 by 17dp slot, not
    // as a text label.
    if (condition == WeatherCondition.WIND_DIRECTION) {
        WindDirectionView(
            degrees = entry.weather.windDirection,
            color = entry.colorTheme.fontColor,
            modifier = GlanceModifier
                .width(15.dp)
                .height(17.dp)
                .padding(top = 2.dp)
        )
    } else {
        val context = LocalContext.current.applicationContext
        val conditionUnit = condition.getUnit(context)
        // A unit made only of non-letters is appended to the value after a leading space, so 12
        // with % becomes " 12%". A unit containing letters leaves the value alone, and the unit is
        // then printed below it in the smaller secondary-color Text.
        val conditionLabel = if (conditionUnit.isSymbol())
            " ${
                entry.weather.conditionValue(
                    condition,
                    context
                )
            }$conditionUnit"
        else entry.weather.conditionValue(condition, context)
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = conditionLabel,
                style = TextStyle(
                    color = ColorProvider(entry.colorTheme.fontColor),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )
            // This check matches the label choice above, so a unit is shown either inline or on
            // its own line, never both.
            if (!conditionUnit.isSymbol()) {
                Text(
                    text = conditionUnit,
                    style = TextStyle(
                        color = ColorProvider(entry.colorTheme.secondaryFontColor),
                        fontSize = 11.sp
                    ),
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Returns true when no character is a letter. An empty string also returns true, because all on an
 * empty string is true, so an empty unit is appended as nothing and gets no second line.
 */
fun String.isSymbol(): Boolean = all { !it.isLetter() }
