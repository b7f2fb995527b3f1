package com.elredex.desktop.mpv

/**
 * Audio codecs eligible for passthrough to the receiver.
 */
internal val PASSTHROUGH_CODECS = listOf("ac3", "eac3", "dts", "dts-hd", "truehd")

/**
 * A missing os.name property counts as an empty name, so the result is false rather than an
 * exception.
 */
internal val isWindows: Boolean
    get() = (System.getProperty("os.name") ?: "").lowercase().startsWith("windows")

internal fun combineAudioFilters(vararg filters: String?): String? {
    // Null and blank entries are dropped and survivors trimmed, e.g. (" a ", null, "") keeps only
    // "a".
    val cleaned = filters.mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
    // Null rather than "" when nothing survives, so callers can leave `af` untouched.
    return cleaned.joinToString(",").ifEmpty { null }
}

/**
 * Options that can be changed on a running player, with their default values.
 */
internal val LIVE_OPTION_DEFAULTS: Map<String, String> = linkedMapOf(
    "af" to "",
    "audio-device" to "auto",
    "audio-spdif" to "",
    "audio-exclusive" to "no",
    "audio-channels" to "auto-safe",
    "deinterlace" to "no",
    "tone-mapping" to "auto",
    "target-colorspace-hint" to "no",
    "sub-pos" to "100",
    "sub-color" to "#FFFFFF",
    "sub-codepage" to "auto",
    "sub-forced-events-only" to "no",
    "scale" to "lanczos",
    "cscale" to "lanczos",
    "dscale" to "hermite",
    "correct-downscaling" to "yes",
    "deband" to "no",
    "video-sync" to "audio",
    "interpolation" to "no",
    "cache-secs" to "50",
    "demuxer-readahead-secs" to "15",
)

/**
 * The result always has exactly the LIVE_OPTION_DEFAULTS keys in their order; other keys in
 * options are dropped.
 */
internal fun liveOptionsOf(options: Map<String, String>): Map<String, String> =
    LIVE_OPTION_DEFAULTS.mapValues { (option, defaultValue) ->
        options[option] ?: defaultValue
    }

/**
 * One-time mpv options for the desktop player. [desktop] options override [base],
 * except that a `hwdec = no` in [base] is kept. Audio filters from [desktop] are
 * combined with the `af` chain of [base].
 */
internal fun mergeMpvOptions(
    base: Map<String, String>,
    desktop: DesktopPlaybackOptions,
    windows: Boolean = isWindows,
): Map<String, String> {
    val merged = base.toMutableMap()
    for ((option, value) in desktop.profileOptions()) {
        // An explicit `hwdec = no` in base is not overridden by the profile.
        if (option == "hwdec" && base["hwdec"] == "no") continue
        merged[option] = value
    }
    // Applied after the profile loop, so explicit options win even over a kept `hwdec = no`.
    merged.putAll(desktop.explicitOptions(windows = windows))
    // Desktop filters come first, e.g. desktop ["x"] with base "y" gives "x,y"; with neither,
    // base's `af` stays as is.
    combineAudioFilters(
        *desktop.audioFilters().toTypedArray(),
        base["af"],
    )?.let { merged["af"] = it }
    return merged
}
