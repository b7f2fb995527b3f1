/*
 * Turns one snapshot of desktop playback preferences into mpv option maps and lays them over a
 * base option map. The data class produces three pieces: profile overrides, explicitly set
 * properties and an audio filter list. mergeMpvOptions applies them in that order on a copy of the
 * base, so explicit properties replace profile values for the same key. liveOptionsOf reduces any
 * option map to the fixed set of runtime-changeable keys, filling each gap with its default.
 * isWindows reads the os.name system property and decides whether exclusive audio is written.
 */
package com.elredex.desktop.mpv

/**
 * Several fields are validated only when read: passthrough entries outside PASSTHROUGH_CODECS are
 * ignored, and a subtitleColor that is not exactly #RRGGBB is dropped.
 */
data class DesktopPlaybackOptions(
    val profile: QualityProfile = QualityProfile.AUTO,
    val audioDevice: String = "auto",
    val passthrough: Set<String> = emptySet(),
    val exclusiveMode: Boolean = false,
    val normalization: LoudnessNormalization = LoudnessNormalization.OFF,
    val dialogBoost: Boolean = false,
    val channels: ChannelLayout = ChannelLayout.AUTO,
    val deinterlace: DeinterlaceMode = DeinterlaceMode.AUTO,
    val toneMapping: ToneMappingMode = ToneMappingMode.AUTO,
    val hdrOutputHint: Boolean = false,
    val subtitlePosition: Int = DEFAULT_SUB_POS,
    val subtitleColor: String? = null,
    val subtitleCodepage: String? = null,
    val subtitleForcedOnly: Boolean = false,
) {

    // Per-profile mpv property overrides. AUTO applies no overrides at all.
    fun profileOptions(): Map<String, String> = when (profile) {
        QualityProfile.AUTO -> emptyMap()
        QualityProfile.MAX_QUALITY -> mapOf(
            "scale" to "ewa_lanczossharp",
            "cscale" to "ewa_lanczossharp",
            "dscale" to "mitchell",
            "correct-downscaling" to "yes",
            "deband" to "yes",
            "video-sync" to "display-resample",
            "interpolation" to "yes",
        )
        QualityProfile.CINEMA -> mapOf(
            "scale" to "spline36",
            "cscale" to "spline36",
            "dscale" to "mitchell",
            "deband" to "no",
            "video-sync" to "display-resample",
            "interpolation" to "no",
        )
        QualityProfile.LIVE_SPORT -> mapOf(
            "video-sync" to "audio",
            "interpolation" to "no",
            "cache-secs" to "6",
            "demuxer-readahead-secs" to "3",
            "demuxer-lavf-analyzeduration" to "1",
        )
        // The hwdec value here and in COMPATIBILITY is skipped by mergeMpvOptions when the base
        // map already holds hwdec = no.
        QualityProfile.POWER_SAVING -> mapOf(
            "hwdec" to "auto-safe",
            "interpolation" to "no",
            "video-sync" to "audio",
            "deband" to "no",
            "scale" to "bilinear",
            "cscale" to "bilinear",
            "dscale" to "bilinear",
        )
        QualityProfile.COMPATIBILITY -> mapOf(
            "hwdec" to "no",
            "vo" to "gpu",
            "interpolation" to "no",
            "video-sync" to "audio",
            "deband" to "no",
            "scale" to "bilinear",
            "cscale" to "bilinear",
            "dscale" to "bilinear",
        )
    }

    // mpv properties set explicitly for this preference snapshot.
    // `windows` defaults to the common-code platform check.
    fun explicitOptions(windows: Boolean = isWindows): Map<String, String> = buildMap {
        // Skip the property write entirely when left at "auto".
        if (audioDevice.isNotBlank() && audioDevice != "auto") put("audio-device", audioDevice)

        // Filtering the fixed codec list instead of the set gives a stable order and drops unknown
        // names, so {"truehd", "ac3", "foo"} becomes "ac3,truehd".
        val codecs = PASSTHROUGH_CODECS.filter { it in passthrough }
        if (codecs.isNotEmpty()) put("audio-spdif", codecs.joinToString(","))

        // Exclusive audio mode is only written on Windows.
        if (exclusiveMode && windows) put("audio-exclusive", "yes")

        // A null mpvValue writes no audio-channels key, which leaves the base value in place after
        // merging.
        channels.mpvValue?.let { put("audio-channels", it) }

        when (deinterlace) {
            DeinterlaceMode.AUTO -> Unit
            DeinterlaceMode.ON -> put("deinterlace", "yes")
            DeinterlaceMode.OFF -> put("deinterlace", "no")
        }
        toneMapping.mpvValue?.let { put("tone-mapping", it) }
        if (hdrOutputHint) put("target-colorspace-hint", "yes")

        // The default position is never written. Other values are clamped, so 180 becomes "150"
        // and -5 becomes "0".
        if (subtitlePosition != DEFAULT_SUB_POS) put("sub-pos", subtitlePosition.coerceIn(0, 150).toString())
        // The regex must match the whole string and the value is upper-cased, so "#ff8800" becomes
        // "#FF8800", while "ff8800" or "#fff" writes nothing.
        subtitleColor?.takeIf { it.matches(HEX_COLOR) }?.let { put("sub-color", it.uppercase()) }
        subtitleCodepage?.takeIf { it.isNotBlank() && it != "auto" }?.let { put("sub-codepage", it) }
        if (subtitleForcedOnly) put("sub-forced-events-only", "yes")
    }

    /**
     * Audio filter chain to apply. An empty result means no audio-filter
     * writes at all.
     */
    fun audioFilters(): List<String> = buildList {
        // The equalizer is added first, so in the resulting chain any normalization filter comes
        // after it.
        if (dialogBoost) add(DIALOG_BOOST_FILTER)
        when (normalization) {
            LoudnessNormalization.OFF -> Unit
            LoudnessNormalization.LOUDNORM -> add(LOUDNORM_FILTER)
            LoudnessNormalization.DYNAUDNORM -> add(DYNAUDNORM_FILTER)
        }
    }

    companion object {
        /**
         * This matches the "sub-pos" default in LIVE_OPTION_DEFAULTS.
         */
        const val DEFAULT_SUB_POS = 100
        const val DIALOG_BOOST_FILTER = "lavfi=[equalizer=f=2500:width_type=q:w=0.8:g=4]"
        const val DYNAUDNORM_FILTER = "lavfi=[dynaudnorm=f=250:g=15]"
        const val LOUDNORM_FILTER = "lavfi=[loudnorm=I=-16:TP=-1.5:LRA=11]"
        private val HEX_COLOR = Regex("#[0-9a-fA-F]{6}")
    }
}


/**
 * Audio codecs eligible for passthrough to the receiver.
 */
internal val PASSTHROUGH_CODECS = listOf("ac3", "eac3", "dts", "dts-hd", "truehd")

/**
 * A missing property becomes an empty string, which yields false.
 */
internal val isWindows: Boolean
    get() = (System.getProperty("os.name") ?: "").lowercase().startsWith("windows")

internal fun combineAudioFilters(vararg filters: String?): String? {
    // Nulls and blank entries are dropped and the rest are trimmed. For example, (" a ", null, "
    // ") gives "a", and all-blank input gives null so the caller can skip the write.
    val cleaned = filters.mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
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
 * The result always has exactly the keys of LIVE_OPTION_DEFAULTS, in their order. For example,
 * {"sub-pos":"80","vo":"gpu"} yields sub-pos 80 with every other key at its default, and vo is
 * absent.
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
    // The copy keeps the caller's base map unchanged.
    val merged = base.toMutableMap()
    for ((option, value) in desktop.profileOptions()) {
        // An explicit `hwdec = no` in base is not overridden by the profile.
        if (option == "hwdec" && base["hwdec"] == "no") continue
        merged[option] = value
    }
    // These are written after the profile loop, so they win on shared keys. explicitOptions never
    // writes hwdec, so the hwdec rule above still holds.
    merged.putAll(desktop.explicitOptions(windows = windows))
    // Desktop filters come before the base chain. For example, dialogBoost with base af "volume=2"
    // gives the equalizer filter followed by ",volume=2". When the combination is null, the base
    // af entry stays as it was.
    combineAudioFilters(
        *desktop.audioFilters().toTypedArray(),
        base["af"],
    )?.let { merged["af"] = it }
    return merged
}
