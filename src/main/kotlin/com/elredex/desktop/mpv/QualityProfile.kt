package com.elredex.desktop.mpv

/**
 * Preset de calidad de reproducción.
 */
enum class QualityProfile {
    /**
     * Bare presets: each constant carries no values of its own.
     */
    AUTO,
    MAX_QUALITY,
    CINEMA,
    LIVE_SPORT,
    POWER_SAVING,
    COMPATIBILITY,
}
