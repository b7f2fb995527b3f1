package com.elredex.desktop.mpv

/** Snapshot of an mpv player's playback state. */
data class PlayerState(
    /** A file or stream has been loaded. */
    val loaded: Boolean = false,
    val buffering: Boolean = false,
    /** Playback is paused. */
    val paused: Boolean = false,
    val positionSec: Double = 0.0,
    val durationSec: Double = 0.0,
    val volume: Int = 100,
    val title: String? = null,
    val videoSize: String? = null,
    val hwdec: String? = null,
    val fps: String? = null,
    val droppedFrames: Int = 0,
    val videoOutputFailed: Boolean = false,
    /** Current audio track label, or null if unknown. */
    val audioTrack: String? = null,
    /** Current subtitle track label, or null when subtitles are off/unknown. */
    val subtitleTrack: String? = null,
    /** Last mpv error, or null while playing fine. */
    val error: String? = null,
    /** Playback halted because the demuxer cache drained, not by user pause. */
    val pausedForCache: Boolean = false,
    /** Current playback reached end of file. */
    val eof: Boolean = false,
    /** Whether the current file carries a video stream. */
    val hasVideo: Boolean = true,
    /**
     * Token bumped every time a new playback error is reported, so a repeated
     * identical error message can still be told apart from the previous one.
     */
    val errorSeq: Int = 0,
    val errorCode: Int = 0,
)
