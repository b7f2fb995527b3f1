package com.elredex.desktop.mpv

/** Audio channel layout; [mpvValue] is the value handed to mpv, null for [AUTO], which leaves mpv's default. */
enum class ChannelLayout(val mpvValue: String?) {
    AUTO(null),
    /**
     * These strings are mpv layout names and are handed over unchanged.
     */
    STEREO("stereo"),
    SURROUND_5_1("5.1"),
    SURROUND_7_1("7.1"),
}
