/*
 * Draws a 30 dp round settings button that opens WidgetConfigActivity for one widget. A tap passes
 * the widget id and the daylight flag as action parameters. The icon variant is picked to contrast
 * with the theme's font color.
 */
package com.jalnotor.widget.values.widget.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.size
import com.jalnotor.widget.values.R
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.settings.WidgetConfigActivity

@Composable
fun SettingsButtonComposable(appWidgetId: Int, theme: ColorTheme, isDaylight: Boolean) {
    // These key names are the names the started activity receives the values under, so they must
    // match what WidgetConfigActivity reads.
    val appWidgetIdParameterKey = ActionParameters.Key<Int>("appWidgetId")
    val isDaylightKey = ActionParameters.Key<Boolean>("isDaylight")
    // Luminance runs from 0 to 1. A light font color such as white (1.0) picks widget_settings,
    // and a dark one such as black (0.0) picks widget_settings_black.
    val resId = if (theme.fontColor.luminance() > 0.5) {
        R.drawable.widget_settings
    } else {
        R.drawable.widget_settings_black
    }

    val buttonSize = 30.dp

    Box(
        modifier = GlanceModifier.size(buttonSize)
            .background(theme.fontColor.copy(alpha = 0.2f))
            .cornerRadius(buttonSize/2)
            .clickable(
                actionStartActivity<WidgetConfigActivity>(
                    actionParametersOf(
                        appWidgetIdParameterKey to appWidgetId,
                        isDaylightKey to isDaylight
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon is half the button size, 15 dp, and the Box centers it.
        Image(
            provider = ImageProvider(resId),
            contentDescription = "Settings",
            modifier = GlanceModifier.size(buttonSize / 2)
        )
    }
}
