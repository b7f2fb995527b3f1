package com.elredex.desktop.ui.player

import kotlin.math.abs

object SpeedLogic {
    val STEPS = listOf(0.5, 0.75, 1.0, 1.25, 1.5, 2.0)
    const val DEFAULT = 1.0

    /**
     * Naechste Stufe relativ zur aktuellen Geschwindigkeit.
     * Liegt die Geschwindigkeit nicht auf einer Stufe, wird die
     * Standard-Stufe [DEFAULT] als Startpunkt verwendet.
     */
    fun step(current: Double, direction: Int): Double {
        // Float tolerance of 0.001 matches near values; an off-step speed like 1.3 starts from
        // 1.0, so step(1.3, +1) returns 1.25.
        val index = STEPS.indexOfFirst { abs(it - current) < 0.001 }
            .let { if (it < 0) STEPS.indexOf(DEFAULT) else it }
        // Clamped, so stepping below 0.5 or above 2.0 stays at the end step.
        val next = (index + direction).coerceIn(0, STEPS.lastIndex)
        return STEPS[next]
    }

    /** mpv akzeptiert einen Double-Wert als String, z.B. "1.50". */
    fun toMpv(speed: Double) = "%.2f".format(
        java.util.Locale.ROOT,
        speed.coerceIn(STEPS.first(), STEPS.last()),
    )

    /**
     * Whole speeds drop the decimal: 2.0 gives "2x", 1.25 gives "1.25x".
     */
    fun label(speed: Double) = if (speed % 1.0 == 0.0) "${speed.toInt()}x" else "${speed}x"
}
