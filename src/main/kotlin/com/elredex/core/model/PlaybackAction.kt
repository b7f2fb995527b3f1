package com.elredex.core.model

/** What happened to a playback, as reported to scrobblers. */
enum class PlaybackAction { STOP }
