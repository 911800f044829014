/*
 * Serializable theme model holding light and dark nested integer lists plus two font color integer
 * lists.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ColorThemeDTO(
    val light: List<List<Int>>,
    val dark: List<List<Int>>,
    val fontColor: List<Int>,
    val secondaryFontColor: List<Int>
)
