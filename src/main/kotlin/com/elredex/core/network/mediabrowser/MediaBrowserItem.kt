package com.elredex.core.network.mediabrowser

/** A movie, series or episode of a Jellyfin/Emby server ([type] "Movie", "Series" or "Episode"). */
data class MediaBrowserItem(
    val id: String,
    val type: String,
    val name: String,
    val year: Int?,
    val overview: String?,
    val genres: List<String>,
    val rating: Double?,
    val durationSec: Int?,
    /** The file container, e.g. "mkv"; keeps the stream URL's extension. */
    val container: String?,
    /** Episodes: season (`ParentIndexNumber`) and number (`IndexNumber`). */
    val season: Int?,
    val episode: Int?,
)
