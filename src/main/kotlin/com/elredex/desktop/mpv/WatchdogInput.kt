package com.elredex.desktop.mpv

/**
 * Snapshot of the player state the watchdog needs to decide whether
 * libmpv has wedged, captured as a single immutable value.
 *
 * `eof` is the mpv `eof-reached` property. It tells a pause at the end of
 * the file apart from a user pause.
 */
data class WatchdogInput(
    val nowMs: Long,
    val positionSec: Double,
    val paused: Boolean,
    val pausedForCache: Boolean,
    val loaded: Boolean,
    val eof: Boolean,
    val error: Boolean,
    val isLive: Boolean,
    /**
     * True when playback is actually rendering video. Defaults to true.
     */
    val hasVideo: Boolean = true,
)
