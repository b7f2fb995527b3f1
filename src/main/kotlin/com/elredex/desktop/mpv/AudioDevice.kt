package com.elredex.desktop.mpv

/** One output device from mpv's `audio-device-list` — [name] is the mpv value, [description] is the readable label. */
data class AudioDevice(val name: String, val description: String)
