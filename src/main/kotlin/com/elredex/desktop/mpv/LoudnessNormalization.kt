package com.elredex.desktop.mpv

/**
 * Loudness normalization mode: off, or mpv's `dynaudnorm` / `loudnorm`.
 */
enum class LoudnessNormalization {
    OFF, DYNAUDNORM, LOUDNORM,
}
