package com.elredex.desktop

import java.io.File
import java.util.Locale

/** Formats a playback position/duration as m:ss or h:mm:ss. */
fun formatTime(seconds: Double): String {
    // NaN, infinities and negative values all display as 0:00.
    val safe = if (seconds.isFinite() && seconds > 0) seconds else 0.0
    // Truncates rather than rounds: 3725.9 becomes 3725, shown as 1:02:05.
    val total = safe.toLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Locale.ROOT keeps ASCII digits whatever the default locale is.
    return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s) else "%d:%02d".format(Locale.ROOT, m, s)
}

private val NETWORK_SCHEMES = setOf(
    "http", "https", "rtsp", "rtmp", "rtsp".let { "rtmps" }, "udp", "rtp", "srt", "mms"
)

/**
 * Turns whatever the user typed into a value mpv accepts as `loadfile` input: network URLs and
 * file:// URLs pass through, existing files are used as a path. Returns null when the input is blank,
 * has an unknown scheme, is a missing file, or looks like a network URL but has nothing after "://".
 *
 * @param fileExists existence check used for inputs without a scheme.
 */
fun normalizeMediaInput(raw: String, fileExists: (String) -> Boolean = { File(it).isFile }): String? {
    val input = raw.trim().trim('"')
    if (input.isEmpty()) return null
    // Input without "://" gets an empty scheme, so plain paths, including "C:\..." ones, go to the
    // file check.
    val scheme = input.substringBefore("://", missingDelimiterValue = "").lowercase()
    return when {
        scheme.isEmpty() && fileExists(input) -> input
        scheme in NETWORK_SCHEMES -> if (input.length > scheme.length + "://".length) input else null
        scheme == "file" -> input
        else -> null
    }
}
