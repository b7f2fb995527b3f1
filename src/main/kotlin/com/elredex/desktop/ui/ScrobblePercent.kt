package com.elredex.desktop.ui

/**
 * Watched share of an item in whole percent (0-100), e.g. 30 s of 120 s gives 25. An unknown
 * or zero duration gives 0.
 */
internal fun scrobblePercent(positionSec: Double, durationSec: Double): Int =
    if (durationSec <= 0.0) 0 else (positionSec / durationSec * 100).toInt().coerceIn(0, 100)
