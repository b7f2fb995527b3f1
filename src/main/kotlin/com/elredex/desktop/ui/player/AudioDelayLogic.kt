package com.elredex.desktop.ui.player

import java.util.Locale

/** Pure audio-delay stepping + mpv-second conversion, no UI. */
object AudioDelayLogic {
    const val MIN_MS = -2000
    const val MAX_MS = 2000
    const val STEP_MS = 50

    fun clamp(ms: Int): Int = ms.coerceIn(MIN_MS, MAX_MS)

    fun step(currentMs: Int, deltaMs: Int): Int = clamp(currentMs + deltaMs)

    /** mpv expects seconds with decimals: 50 ms -> "0.050". */
    // Locale.ROOT: decimal separator must be '.' regardless of JVM default locale.
    fun toMpvSeconds(ms: Int): String = "%.3f".format(Locale.ROOT, clamp(ms) / 1000.0)

    /**
     * Null or unparsable text gives 0; seconds are rounded to whole ms and then clamped, e.g.
     * "0.0504" -> 50, "3" -> 2000.
     */
    fun fromMpvSeconds(text: String?): Int =
        clamp(Math.round((text?.toDoubleOrNull() ?: 0.0) * 1000.0).toInt())

    fun label(ms: Int): String = "%+d ms".format(Locale.ROOT, ms)
}
