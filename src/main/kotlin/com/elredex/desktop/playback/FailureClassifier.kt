package com.elredex.desktop.playback

/**
 * Classifies an mpv failure into [FailureCategory].
 *
 * Priority (highest first):
 *  1. HTTP auth, then HTTP not-found.
 *  2. RENDERER — video output failure flag, VO init error code, or a renderer log line.
 *  3. NETWORK.
 *  4. DECODER_HW — only while hwdecActive.
 *  5. UNSUPPORTED_FORMAT — no demuxer / no decoder, or the unknown-format error code.
 *  6. STALL, else UNKNOWN.
 *
 * Matching runs over the lowercased, newline-joined log lines.
 */
internal object FailureClassifier {
    fun classify(s: FailureSignal): FailureCategory {
        // Lowercasing lets every pattern be written in lowercase. A regex "." does not match a
        // newline, so "decoder.*error" only matches within one log line.
        val log = s.logLines.joinToString("\n").lowercase()
        return when {
            AUTH.containsMatchIn(log) -> FailureCategory.HTTP_AUTH
            NOT_FOUND.containsMatchIn(log) -> FailureCategory.NOT_FOUND
            // RENDERER ranks above NETWORK, so a log with both a VO failure and a timeout is
            // RENDERER.
            s.videoOutputFailed ||
                s.errorCode == MPV_ERROR_VO_INIT_FAILED ||
                RENDERER.containsMatchIn(log) -> FailureCategory.RENDERER
            NETWORK.containsMatchIn(log) -> FailureCategory.NETWORK
            // "could not open codec" is in both DECODE_ERROR and UNSUPPORTED, so it gives
            // DECODER_HW while hwdec is active and UNSUPPORTED_FORMAT otherwise.
            s.hwdecActive &&
                (HW.containsMatchIn(log) || DECODE_ERROR.containsMatchIn(log)) -> FailureCategory.DECODER_HW
            UNSUPPORTED.containsMatchIn(log) ||
                s.errorCode == MPV_ERROR_UNKNOWN_FORMAT -> FailureCategory.UNSUPPORTED_FORMAT
            // This is reached only when no log pattern or error code matched, so a stalled session
            // with a timeout line stays NETWORK.
            s.stalled -> FailureCategory.STALL
            else -> FailureCategory.UNKNOWN
        }
    }

    // Checked first so an auth or not-found failure never becomes a codec/renderer step.
    private val AUTH = Regex("http error 40[13]|\\b40[13] |unauthorized|forbidden")

    /**
     * The \b keeps a longer number such as 1404 from matching, and the bare form needs a trailing
     * space.
     */
    private val NOT_FOUND = Regex("http error 404|\\b404 |404 not found")

    // HTTP 5xx, timeout, connection, DNS, route and read failures.
    private val NETWORK =
        Regex(
            "http error 5\\d\\d" +
                "|\\b5\\d\\d (internal|bad gateway|service|gateway)" +
                "|timed out|timeout" +
                "|connection (refused|reset|closed)" +
                "|failed to resolve|name or service not known" +
                "|network is unreachable" +
                "|no route to host" +
                "|ffurl_read returned" +
                "|i/o error" +
                "|server returned 5",
        )

    private val RENDERER =
        Regex(
            "video_out|vo/(gpu|libmpv|direct3d)[^ ]*: (failed|could not|error)" +
                "|failed to (initialize|open) (the )?(opengl|vulkan|d3d11|gpu|vo)" +
                "|could not initialize video chain" +
                "|error opening/initializing the selected video",
        )

    // Hardware-decode backend terms.
    private val HW =
        Regex(
            "hwdec|hwaccel|avhwframescontext|hw_frames|failed setup for format|vaapi|vdpau|d3d11va|dxva2|nvdec|cuda|videotoolbox|cannot (load|create) .*(libva|libcuda)|hardware (decod|acceler)",
        )

    private val DECODE_ERROR = Regex("error while decoding|decoding error|failed to decode|could not open codec|decoder.*(failed|error)")

    // mpv error codes.
    private const val MPV_ERROR_VO_INIT_FAILED = -18
    private const val MPV_ERROR_UNKNOWN_FORMAT = -17

    private val UNSUPPORTED =
        Regex(
            "no demuxer|unrecognized file format|failed to recognize file format" +
                "|invalid data found when processing input" +
                "|no (video|audio) decoder|unsupported codec|codec not supported" +
                "|could not open codec|cannot find (a )?decoder",
        )
}
