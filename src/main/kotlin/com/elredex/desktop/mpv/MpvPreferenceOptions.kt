package com.elredex.desktop.mpv

import com.elredex.core.model.DecoderMode
import com.elredex.core.model.FrameRateMode
import com.elredex.core.model.PlayerSettings
import java.util.Locale

/** Maximum size of the libmpv packet read-ahead cache, in MiB. */
private const val DEMUXER_MAX_MIB = 150

/**
 * The "Night mode" audio filter chain (`af`): a dynamic-range compressor so quiet
 * dialogue and loud effects sit closer together.
 */
const val NIGHT_MODE_FILTER = "acompressor=threshold=-20dB:ratio=4:makeup=6dB"

/**
 * Maps the app's [PlayerSettings] to libmpv initialisation options, keyed by mpv option name.
 */
fun PlayerSettings.toMpvOptions(): Map<String, String> = buildMap {
    // Blank languages are left out rather than sent as empty values.
    preferredAudioLanguage?.takeIf { it.isNotBlank() }?.let { put("alang", it.trim()) }
    preferredSubtitleLanguage?.takeIf { it.isNotBlank() }?.let { put("slang", it.trim()) }
    put("sid", if (subtitlesEnabled) "auto" else "no")
    // The scale is clamped to 0.3–3 and formatted with Locale.ROOT so the decimal separator is
    // always a dot, e.g. 1.5f gives "1.50".
    put("sub-scale", "%.2f".format(Locale.ROOT, subtitleStyle.textSizeScale.coerceIn(0.3f, 3f)))
    put("sub-back-color", mpvColor(subtitleStyle.backgroundColor))
    // A real outline thickness for readability; none when off.
    put("sub-border-size", if (subtitleStyle.edgeOutline) "3" else "0")
    // HARDWARE_ONLY always uses "auto", SOFTWARE_PREFERRED forces "no".
    put(
        "hwdec",
        when (decoderMode) {
            // "auto" if tunneling is enabled; otherwise the safe "auto-safe" selection.
            DecoderMode.HARDWARE_PREFERRED -> if (tunneling) "auto" else "auto-safe"
            DecoderMode.HARDWARE_ONLY -> "auto"
            DecoderMode.SOFTWARE_PREFERRED -> "no"
        },
    )
    // Night mode: compress dynamic range so quiet dialogue and loud effects sit
    // closer together.
    if (nightMode) put("af", NIGHT_MODE_FILTER)
    // Interpolate to the display refresh rate.
    if (frameRateMode != FrameRateMode.OFF) {
        // Every mode other than OFF sets both options together.
        put("video-sync", "display-resample")
        put("interpolation", "yes")
    }
    // mpv takes seconds, e.g. -250 ms becomes "-0.250".
    put("audio-delay", "%.3f".format(Locale.ROOT, audioDelayMs / 1000.0))
    // Cache and demuxer read-ahead sized from the buffer settings, at least one second each.
    put("cache", "yes")
    // Integer division truncates, so 1500 ms gives 1 second and anything under 1000 ms is raised
    // to 1.
    put("cache-secs", (maxBufferMs / 1000).coerceAtLeast(1).toString())
    put("demuxer-readahead-secs", (minBufferMs / 1000).coerceAtLeast(1).toString())
    put("demuxer-max-bytes", "${DEMUXER_MAX_MIB}MiB")
}

/** mpv expects colours as `#AARRGGBB`. */
internal fun mpvColor(argb: Long): String = "#%08X".format(Locale.ROOT, argb and 0xFFFFFFFFL)

/**
 * Adapts an hwdec value to the [RenderMode]: in software rendering, hardware decode is switched
 * to its copy-back variant ("-copy", or "-copy-safe" for "-safe" values). `no` and values that
 * already use copy-back are returned unchanged, as is every value in other render modes.
 */
internal fun hwdecFor(mode: RenderMode, value: String): String =
    if (mode == RenderMode.Software && value != "no" && !value.endsWith("-copy") &&
        !value.contains("-copy-")
    ) {
        // "auto-safe" becomes "auto-copy-safe" and "auto" becomes "auto-copy".
        if (value.endsWith("-safe")) value.removeSuffix("-safe") + "-copy-safe" else "$value-copy"
    } else {
        value
    }
