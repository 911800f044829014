/*
 * Lists three widget sizes with numeric codes, gives each a pair of dp dimensions and maps a code
 * back to its size.
 */
package com.jalnotor.widget.values.widget.settings

import androidx.compose.ui.unit.Dp

enum class WidgetSize(val value: Int) {
    SMALL(1), MEDIUM(2), LARGE(3);

    fun sizeDp(): Pair<Dp, Dp> {
        return when (this) {
            SMALL -> Dp(110f) to Dp(110f)
            MEDIUM -> Dp(310f) to Dp(210f)
            LARGE -> Dp(310f) to Dp(150f)
        }
    }

    companion object {

        val KEY = "WidgetSize"

        fun from(value: Int): WidgetSize? {
            // Unknown codes, such as 4, give null.
            return WidgetSize.entries.find { it.value == value }
        }
    }
}
