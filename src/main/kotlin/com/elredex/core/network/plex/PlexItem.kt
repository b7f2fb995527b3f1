package com.elredex.core.network.plex

/** A movie, show or episode of a Plex library ([type] "movie", "show" or "episode"). */
data class PlexItem(
    val ratingKey: String,
    val type: String,
    val title: String,
    val year: Int?,
    val summary: String?,
    /** Server-relative poster path; [PlexClient.imageUrl] makes it loadable. */
    val thumb: String?,
    val genres: List<String>,
    val rating: Double?,
    val durationMs: Long?,
    /** Server-relative file path of the first media part; [PlexClient.streamUrl] makes it playable. Null for shows. */
    val partKey: String?,
    /** Episodes: season (`parentIndex`) and number (`index`). */
    val season: Int?,
    val episode: Int?,
)
