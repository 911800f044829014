/*
 * Converts a theme DTO of RGB integer triples into Compose colors and draws widget backgrounds. In
 * the light and dark lists, stops 0 and 2 are the ends of a diagonal gradient drawn into a
 * widget-sized bitmap, and stop 1 is the flat background color. Short lists fall back to Default.
 */
package com.jalnotor.widget.values.widget.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.glance.ImageProvider
import com.jalnotor.widget.values.widget.api.models.ColorThemeDTO
import com.jalnotor.widget.values.widget.settings.WidgetSize

data class ColorTheme private constructor(
    val light: List<Color>,
    val dark: List<Color>,
    val fontColor: Color,
    val secondaryFontColor: Color,
) {

    /**
     * Triples shorter than three values are dropped, so later colors shift to lower indices.
     */
    constructor(colorThemeDto: ColorThemeDTO) : this(
        colorThemeDto.light.mapNotNull { if (it.size >= 3) colorFromRgb(it[0], it[1], it[2]) else null },
        colorThemeDto.dark.mapNotNull { if (it.size >= 3) colorFromRgb(it[0], it[1], it[2]) else null },
        colorFromArray(colorThemeDto.fontColor),
        colorFromArray(colorThemeDto.secondaryFontColor),
    )


    fun getBackgroundImage(context: Context, isLight: Boolean, size: WidgetSize): ImageProvider {
        return ImageProvider(getBackgroundBitmap(context, isLight, size))
    }

    fun getBackgroundColor(isLight: Boolean): Color {
        return if (isLight) {
            // A two-color list still yields its second color, while an empty or one-color list
            // falls back to Default.
            light.getOrNull(1) ?: Default.light[1]
        } else {
            dark.getOrNull(1) ?: Default.dark[1]
        }
    }

    fun getBackgroundBitmap(context: Context, isLight: Boolean, size: WidgetSize): Bitmap {
        val colors = if (isLight) light else dark
        val (width, height) = size.sizeDp()
        // Fewer than three colors falls back to the default gradient
        return createGradientBitmap(
            width.toPx(context),
            height.toPx(context),
            if (colors.size < 3) {
                // Both ends then come from Default, so theme and default colors are never mixed.
                if (isLight) Default.light[0] else Default.dark[0]
            } else colors[0],
            if (colors.size < 3) {
                if (isLight) Default.light[2] else Default.dark[2]
            } else colors[2],
        )
    }

    private fun createGradientBitmap(width: Int, height: Int, startColor: Color, endColor: Color): Bitmap {
        // createBitmap throws on a zero width or height, which a size under one pixel produces
        // after truncation in toPx.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        // The gradient runs from top-left to bottom-right, and CLAMP extends the edge colors past
        // those points.
        val shader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            startColor.toArgb(),
            endColor.toArgb(),
            Shader.TileMode.CLAMP
        )
        paint.shader = shader
        canvas.drawRect(0f,0f,width.toFloat(), height.toFloat(), paint)
        return bitmap
    }

    companion object {
        /**
         * Any values past the third are ignored.
         */
        private fun colorFromArray(array: List<Int>): Color {
            return if (array.size >= 3) {
                colorFromRgb(array[0], array[1], array[2])
            } else Color.White
        }

        /**
         * Each list has exactly three stops, so the fallback indices 0 to 2 always exist.
         */
        val Default = ColorTheme(
            listOf(
                colorFromRgb(0, 175, 251),
                colorFromRgb(77, 72, 235),
                colorFromRgb(152, 0, 224)
                ),
            listOf(
                colorFromRgb(101, 80, 97),
                colorFromRgb(114, 82, 132),
                colorFromRgb(83, 90, 171)
            ),
            Color.White,
            colorFromRgb(210, 210, 210),
        )
    }
}

fun Dp.toPx(context: Context): Int {
    // The result is truncated: 110 dp at density 2.75 gives 302.5, which is kept as 302 pixels.
    return (value * context.resources.displayMetrics.density).toInt()
}

/**
 * Scales 0–255 channels to Compose's 0–1 floats at full alpha; 77 becomes about 0.302.
 */
fun colorFromRgb(red: Int, green: Int, blue: Int) = Color(red / 255f, green / 255f, blue / 255f)

fun ColorThemeDTO.toTheme() = ColorTheme(this)
