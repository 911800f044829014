/*
 * Draws the location-switching button as a 24 dp circle filled with the theme's font color at 20%
 * alpha, with a half-size WindDirectionView centered inside.
 */
package com.jalnotor.widget.values.widget.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.size
import com.jalnotor.widget.values.widget.models.ColorTheme

@Composable
fun LocationSwitchIntentButton(theme: ColorTheme) {
    val buttonSize = 24.dp
    Box(
        modifier = GlanceModifier.size(buttonSize)
            .background(theme.fontColor.copy(alpha = 0.2f))
            .cornerRadius(buttonSize/2),
        contentAlignment = Alignment.Center
    ) {
        // The Box has no clickable modifier, so this composable only draws the button and does not
        // handle taps.
        WindDirectionView(90, theme.fontColor, GlanceModifier.size(buttonSize / 2))
    }
}
