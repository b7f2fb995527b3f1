package com.elredex.core.network.opensubtitles

/** One subtitle file found by [OpenSubtitlesClient.search]. */
data class SubtitleResult(
    /** The id that [OpenSubtitlesClient.download] takes. */
    val fileId: Long,
    val fileName: String?,
    /** The language code, e.g. "de". */
    val language: String,
    /** The release name the subtitle was made for; empty when unknown. */
    val release: String,
    val downloadCount: Int,
    val hearingImpaired: Boolean,
)
