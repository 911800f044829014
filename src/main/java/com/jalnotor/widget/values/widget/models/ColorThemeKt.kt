@file:JvmName("ColorThemeKt")

package com.jalnotor.widget.values.widget.models

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jalnotor.widget.values.widget.api.models.ColorThemeDTO

fun Dp.toPx(context: Context): Int {
    // Truncates: 10 dp at density 2.75 is 27.5, giving 27 px.
    return (value * context.resources.displayMetrics.density).toInt()
}

/**
 * Fully opaque; 255 maps to 1f.
 */
fun colorFromRgb(red: Int, green: Int, blue: Int) = Color(red / 255f, green / 255f, blue / 255f)

fun ColorThemeDTO.toTheme() = ColorTheme(this)
