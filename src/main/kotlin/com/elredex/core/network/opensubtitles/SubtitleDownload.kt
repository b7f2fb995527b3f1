package com.elredex.core.network.opensubtitles

/** A temporary download [link] for a subtitle file, and the file's name when the API gives one. */
data class SubtitleDownload(
    val link: String,
    val fileName: String?,
)
