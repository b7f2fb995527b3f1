package com.elredex.core.model

/** A movie or series of a source ([kind] is [ContentKind.MOVIE] or [ContentKind.SERIES]). */
data class VodItem(
    val id: Long,
    val sourceId: Long,
    val categoryId: Long?,
    val kind: ContentKind,
    val title: String,
    val posterUrl: String?,
    val year: Int?,
    val genre: String?,
    val rating: Double?,
    val durationSec: Int?,
    val plot: String?,
    val streamUrl: String?,
)
