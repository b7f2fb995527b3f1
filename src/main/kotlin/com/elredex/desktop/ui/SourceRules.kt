package com.elredex.desktop.ui

/**
 * Input rules for the EPG offset field of the source editor.
 */
object SourceRules {
    /**
     * Offsets are in minutes, so ±720 is twelve hours.
     */
    const val MIN_EPG_OFFSET = -12 * 60
    const val MAX_EPG_OFFSET = 12 * 60

    /**
     * Accepts an empty value, a lone minus sign or an integer, so a partial number
     * can still be typed.
     */
    fun isOffsetInput(value: String): Boolean = value.isEmpty() || value == "-" || value.toIntOrNull() != null

    /**
     * A lone minus or blank gives 0; "900" clamps to 720.
     */
    fun parseOffset(value: String): Int = value.toIntOrNull()?.coerceIn(MIN_EPG_OFFSET, MAX_EPG_OFFSET) ?: 0
}
