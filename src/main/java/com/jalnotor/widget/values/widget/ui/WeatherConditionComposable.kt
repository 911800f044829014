/*
 * Draws a weather icon for a Glance widget. The condition code is converted to snake case, then a
 * drawable named "<condition>_day" or "<condition>_night" is looked up at runtime, with fallbacks
 * if it is missing. When the normalized condition is "clear" and cloud cover is above 0.35, a
 * partial-cloud overlay image is stacked on top of the base icon.
 */
package com.jalnotor.widget.values.widget.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.layout.Box
import androidx.glance.layout.ContentScale
import com.jalnotor.widget.values.R
import com.jalnotor.widget.values.widget.services.ConditionCodeConverter

@Composable
fun WeatherConditionView(
    conditionCode: String,
    isDaylight: Boolean,
    cloudCover: Double, // [0..1]
    modifier: GlanceModifier = GlanceModifier
) {
    // Keyed on conditionCode, so the conversion runs again only when the code changes, not on
    // every recomposition.
    val normalizedCondition = remember(conditionCode) {
        ConditionCodeConverter.convertToSnakeCase(conditionCode)
    }
    // Example: cloudCover 0.4 with "clear" shows the overlay, and getCloudOverlayRes maps it to
    // the 45 variant through its else branch.
    val shouldShowCloudOverlay = cloudCover > 0.35 && normalizedCondition == "clear"

    Box(modifier = modifier) {
        // Base
        Image(
            provider = ImageProvider(getWeatherConditionRes(normalizedCondition, isDaylight, LocalContext.current.applicationContext)),
            contentDescription = null,
            contentScale = ContentScale.Fit
        )
        // Cloud overlay
        if (shouldShowCloudOverlay) {
            // Declared after the base image, so the Box draws it on top.
            Image(
                provider = ImageProvider(getCloudOverlayRes(cloudCover)),
                contentDescription = null
            )
        }
    }
}

private fun getWeatherConditionRes(condition: String, isDaylight: Boolean, context: Context): Int {
    return if (isDaylight) {
        // By day a missing condition drawable falls back to clear_day.
        context.getDrawableResIdOrFallback("${condition}_day", "clear_day")
    } else {
        // At night a missing night drawable falls back to the day variant, and then to clear_day
        // inside the helper.
        context.getDrawableResIdOrFallback("${condition}_night", "${condition}_day")
    }
}


private fun getCloudOverlayRes(cloudCover: Double): Int {
    // Thresholds are checked from highest to lowest and the first match wins; for example, 0.8
    // skips 1.0 and 0.9 and returns the 75 drawable.
    return when {
        cloudCover >= 1.0 -> R.drawable.partial_cloud_overlay
        cloudCover >= 0.9 -> R.drawable.partial_cloud_overlay_90
        cloudCover >= 0.75 -> R.drawable.partial_cloud_overlay_75
        cloudCover >= 0.65 -> R.drawable.partial_cloud_overlay_65
        cloudCover >= 0.55 -> R.drawable.partial_cloud_overlay_55
        cloudCover >= 0.45 -> R.drawable.partial_cloud_overlay_45
        else -> R.drawable.partial_cloud_overlay_45
    }
}

private fun Context.getDrawableResIdOrFallback(primary: String, fallback: String): Int {
    // getIdentifier returns 0 when no drawable has that name, so 0 marks a miss.
    val resId = resources.getIdentifier(primary, "drawable", packageName)
    return if (resId != 0) {
        resId
    } else resources.getIdentifier(fallback, "drawable", packageName).takeIf { it != 0 }
        ?: R.drawable.clear_day
}
