package com.elredex.core.model

/** One episode of the series [seriesId]. */
data class Episode(
    val id: Long,
    val seriesId: Long,
    val sourceId: Long,
    val season: Int,
    val episode: Int,
    val title: String,
    val plot: String?,
    val streamUrl: String,
)
