package com.elredex.desktop.diag

/** What mpv reports about itself: versions, codecs, protocols, hwdec and audio devices. */
data class MpvCapabilities(
    val apiVersion: String? = null,
    val mpvVersion: String? = null,
    val ffmpegVersion: String? = null,
    val decoders: List<String> = emptyList(),
    val demuxers: List<String> = emptyList(),
    val protocols: List<String> = emptyList(),
    val hwdecChoices: List<String> = emptyList(),
    val hwdecInterop: String? = null,
    val hwdecCurrent: String? = null,
    val audioDevices: List<String> = emptyList(),
    val error: String? = null,
)
