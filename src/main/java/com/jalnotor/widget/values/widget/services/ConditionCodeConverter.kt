package com.jalnotor.widget.values.widget.services

import java.util.Locale

/**
 * Converts weather condition codes from camelCase format to snake_case format.
 */
object ConditionCodeConverter {
    
    /**
     * Converts a condition code to snake_case.
     * 
     * Special cases:
     * - "MostlyClear" → "clear" (special mapping)
     * - Other conditions: camelCase → snake_case conversion
     * 
     * @param conditionCode The original condition code (e.g., "MostlyClear", "PartlyCloudy")
     * @return The converted code (e.g., "clear", "partly_cloudy")
     */
    fun convertToSnakeCase(conditionCode: String): String {
        // Special case: MostlyClear maps to "clear"
        if (conditionCode == "MostlyClear") {
            // Otherwise this would become "mostly_clear"; it is folded into plain clear.
            return CommonWeatherConditions.CLEAR
        }

        // General camelCase → snake_case conversion
        return camelToSnake(conditionCode)
    }
    
    /**
     * Converts camelCase string to snake_case.
     * Example: "PartlyCloudy" → "partly_cloudy"
     */
    private fun camelToSnake(input: String): String {
        // The lookbehind skips index 0, so only inner capitals get an underscore: "PartlyCloudy"
        // becomes "partly_cloudy". Each capital in a run is split, so "UV" becomes "u_v".
        // lowercase() is locale-invariant.
        return input.replace("(?<!^)(?=[A-Z])".toRegex(), "_").lowercase()
    }
}
