package com.elredex.core.network.xtream

/** One episode from `get_series_info`. */
data class XtreamEpisode(
    /** The id its stream URL takes. */
    val id: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val plot: String?,
    /** The file extension its URL needs, e.g. "mp4". */
    val containerExtension: String,
)
