/*
 * Shows an error state for a Glance widget: the message is centered in the theme's secondary font
 * color, with an optional "Reload" button under it. Both columns sit in one full-size Box, so the
 * second column lays the settings button over the top-end corner without moving the centered
 * message.
 */
package com.jalnotor.widget.values.widget.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.Button
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.jalnotor.widget.values.widget.models.ColorTheme

@Composable
fun WeatherErrorContent(
    message: String,
    widgetId: Int,
    theme: ColorTheme,
    isDaylight: Boolean,
    showReload: Boolean = false
) {
    Box(
        modifier = GlanceModifier.fillMaxSize().padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = message,
                style = TextStyle(
                    color = ColorProvider(theme.secondaryFontColor),
                    textAlign = TextAlign.Center
                ),
            )

            // The spacer is added even when showReload is false, so the message keeps the same gap
            // below it either way.
            Spacer(GlanceModifier.padding(vertical = 8.dp))

            if (showReload) {
                Button(
                    text = "Reload",
                    onClick = actionRunCallback<RefreshAction>(actionParametersOf())
                )
            }
        }

        // Fills the whole Box so that Top and End alignment pin the settings button to the
        // widget's corner, above the message column.
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.End
        ) {
            SettingsButtonComposable(widgetId, theme, isDaylight)
        }
    }
}
