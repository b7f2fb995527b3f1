package com.elredex.desktop.playback

/**
 * The inputs [FailureClassifier] needs to attribute one mpv failure to a
 * [FailureCategory]: the mpv error code, the captured mpv log lines, and the
 * gating flags (hwdecActive in particular — see [FailureClassifier]).
 */
internal data class FailureSignal(
    val errorCode: Int = 0,
    val logLines: List<String> = emptyList(),
    val hwdecActive: Boolean = false,
    val videoOutputFailed: Boolean = false,
    val stalled: Boolean = false,
)
