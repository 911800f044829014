package com.jalnotor.widget.values.widget.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import com.jalnotor.widget.values.R

/**
 * Composable that renders an arrow pointing in the actual wind direction.
 *
 * @param degrees Wind direction in degrees (0-360).
 * @param color Color to determine arrow color (white for light colors, black for dark).
 * @param modifier Glance modifier.
 */
@Composable
fun WindDirectionView(
    degrees: Int,
    color: Color,
    modifier: GlanceModifier = GlanceModifier
) {
    // Kotlin's % keeps the sign of the dividend, so adding 360 before the second % turns negatives
    // into range: -30 gives 330, and 360 gives 0.
    val normalizedDegrees = ((degrees % 360) + 360) % 360

    // Determine if we need a black or white arrow based on the given color's luminance
    val isLightColor = color.luminance() > 0.5

    // Round to nearest 30 degrees for the pre-rendered arrow
    // A 12-point compass (0, 30, 60, ..., 330)
    // Adding 15 centers the range for each bucket at the compass point.
    val rounded = ((normalizedDegrees + 15) / 30) * 30
    // The % 12 wraps 345..359 back to north: 350 + 15 = 365, which rounds to 360 and gives index
    // 12, then 0.
    val index = (rounded / 30) % 12

    val resId = if (isLightColor) {
        // White arrows (visible on dark background)
        when (index) {
            0 -> R.drawable.arrow_0
            1 -> R.drawable.arrow_30
            2 -> R.drawable.arrow_60
            3 -> R.drawable.arrow_90
            4 -> R.drawable.arrow_120
            5 -> R.drawable.arrow_150
            6 -> R.drawable.arrow_180
            7 -> R.drawable.arrow_210
            8 -> R.drawable.arrow_240
            9 -> R.drawable.arrow_270
            10 -> R.drawable.arrow_300
            else -> R.drawable.arrow_330
        }
    } else {
        // Black arrows (visible on light background)
        when (index) {
            0 -> R.drawable.arrow_0_black
            1 -> R.drawable.arrow_30_black
            2 -> R.drawable.arrow_60_black
            3 -> R.drawable.arrow_90_black
            4 -> R.drawable.arrow_120_black
            5 -> R.drawable.arrow_150_black
            6 -> R.drawable.arrow_180_black
            7 -> R.drawable.arrow_210_black
            8 -> R.drawable.arrow_240_black
            9 -> R.drawable.arrow_270_black
            10 -> R.drawable.arrow_300_black
            else -> R.drawable.arrow_330_black
        }
    }

    Image(
        provider = ImageProvider(resId),
        contentDescription = "Wind direction",
        modifier = modifier
    )
}

/**
 * Calculate perceptual luminance of a color (0.0 to 1.0).
 * Uses the 0.299 / 0.587 / 0.114 weights for color to grayscale conversion.
 */
fun Color.luminance(): Double {
    // Compose channels are 0..1 floats and the weights sum to 1, so the result stays in 0..1:
    // white gives 1.0, and pure green gives 0.587, which counts as light.
    return red * 0.299 + green * 0.587 + blue * 0.114
}
