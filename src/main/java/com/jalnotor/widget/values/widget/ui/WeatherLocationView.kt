/*
 * Draws one row for a widget: a location pin icon, the location name, and a switch button at the
 * end when switching is available. The row makes one choice, from the configuration and the
 * location count. That choice decides both whether tapping the whole row runs LocationSwitchAction
 * and whether the button is drawn. LocationIcon picks among four drawables from two inputs:
 * whether the location comes from GPS, and how bright the theme's font color is. The name's font
 * size comes from getFontSizeForLocation, which shrinks the text as the name gets longer.
 */
package com.jalnotor.widget.values.widget.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import com.jalnotor.widget.values.R
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration

@Composable
fun WeatherLocationView(
    isGPSLocation: Boolean,
    location: String,
    theme: ColorTheme,
    configuration: WidgetConfiguration,
    locationCount: Int,
    scaleFontIfLargerThan: Int = 10,
    horizontalAlignment: Alignment.Horizontal,
    modifier: GlanceModifier = GlanceModifier
) {
    // Switching needs the setting on and at least two locations, since a single location has
    // nothing to switch to. The result is remembered per configuration and count.
    val needsLocationButton = remember(configuration, locationCount) {
        configuration.locationSwitchingEnabled && locationCount > 1
    }
    Row(
        modifier = if (needsLocationButton) {
            // The whole row becomes the tap target, not just the trailing button. The callback
            // gets an empty parameter set.
            modifier.clickable(actionRunCallback<LocationSwitchAction>(actionParametersOf()))
        } else {
            modifier
        },
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = horizontalAlignment
    ) {
        LocationIcon(
            isGpsLocation = isGPSLocation,
            theme = theme
        )

        Spacer(GlanceModifier.width(2.dp))

        // The default weight gives the name all the width left over, so the icon and the trailing
        // button keep their fixed sizes.
        Box(GlanceModifier.defaultWeight()) {
            Text(
                text = location,
                style = TextStyle(
                    color = ColorProvider(theme.secondaryFontColor),
                    fontSize = getFontSizeForLocation(location, scaleFontIfLargerThan),
                    fontWeight = FontWeight.Normal
                ),
                maxLines = 1
            )
        }

        if (needsLocationButton) {
            Spacer(GlanceModifier.width(3.dp))
            LocationSwitchIntentButton(theme)
        }
    }
}

private fun getFontSizeForLocation(location: String, scaleFontIfLargerThan: Int): TextUnit {
    val minimalLength = scaleFontIfLargerThan
    val maxFontSize = 16
    val minFontSize = 12
    val currentLength = location.length
    // The font loses 1sp for each character beyond the threshold, down to a floor of 12sp. With
    // the threshold at 10, a name of 8 characters gets 16sp, 13 characters gets 13sp, and 25
    // characters would get 1sp but is clamped to 12sp.
    val offset = (currentLength - minimalLength).coerceAtLeast(0)
    val value = (maxFontSize - offset).coerceAtLeast(minFontSize)
    return value.sp
}

@Composable
fun LocationIcon(
    isGpsLocation: Boolean,
    theme: ColorTheme
) {
    // A font luminance above 0.5 selects the plain drawables, and anything darker selects the
    // _black variants.
    val isLight = theme.fontColor.luminance() > 0.5
    // The GPS icon is drawn 1dp smaller than the regular pin.
    val iconSize = if (isGpsLocation) 14.dp else 15.dp
    val provider = if (isGpsLocation) {
        ImageProvider(
            if (isLight) {
                R.drawable.my_location
            } else {
                R.drawable.my_location_black
            }
        )
    } else {
        ImageProvider(
            if (isLight) {
                R.drawable.location
            } else {
                R.drawable.location_black
            }
        )
    }
    Image(
        provider = provider,
        contentDescription = null,
        modifier = GlanceModifier
            .width(iconSize)
            .height(iconSize),
        contentScale = ContentScale.Fit,
    )
}
