package com.elredex.desktop.playback

/**
 * The failure classes adaptive recovery and the fallback offers distinguish.
 *
 * [AdaptivePlaybackPolicy] maps [NETWORK], [STALL] and [UNKNOWN] to `Delegate`,
 * and the others to a retry or a fallback offer.
 */
enum class FailureCategory {
    /** Server 5xx / connection error / timeout. */
    NETWORK,
    /** HTTP 401/403 — never adapt codec/renderer. */
    HTTP_AUTH,
    /** HTTP 404 — retrying a decode flag cannot fix it. */
    NOT_FOUND,
    /** Container/codec mpv cannot decode → external player. */
    UNSUPPORTED_FORMAT,
    /** A hardware-decode backend failure → step down the hwdec ladder and retry. */
    DECODER_HW,
    /** A GPU / VO (renderer) failure → switch renderer and retry. */
    RENDERER,
    /** Playback stalled. */
    STALL,
    /** Anything unclassified. */
    UNKNOWN,
}
