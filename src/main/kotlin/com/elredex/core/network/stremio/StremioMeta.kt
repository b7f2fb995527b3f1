package com.elredex.core.network.stremio

/** A catalog entry or a full meta item; [videos] is only filled by [StremioClient.meta]. */
data class StremioMeta(
    val id: String,
    val type: String,
    val name: String,
    val posterUrl: String?,
    val description: String?,
    /** The first year of `releaseInfo` / `year`. */
    val year: Int?,
    val genres: List<String>,
    val rating: Double?,
    val videos: List<StremioVideo>,
)
