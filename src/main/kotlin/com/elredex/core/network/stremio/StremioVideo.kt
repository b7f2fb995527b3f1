package com.elredex.core.network.stremio

/** One video of a series' meta: an episode, with the id its streams are asked for (e.g. "tt123:1:2"). */
data class StremioVideo(
    val id: String,
    val title: String,
    val season: Int?,
    val episode: Int?,
    val overview: String?,
)
