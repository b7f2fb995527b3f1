package com.elredex.core.data.sync

import com.elredex.core.model.ContentKind

/** A movie or series as an importer read it; a series may bring its [episodes] along (M3U). */
internal data class CatalogItem(
    val kind: ContentKind,
    val title: String,
    val posterUrl: String?,
    val year: Int?,
    val genre: String?,
    val rating: Double?,
    val durationSec: Int?,
    val plot: String?,
    /** The stream reference of a movie; for a series the provider's reference that loads its episodes. */
    val streamUrl: String?,
    val group: String?,
    val addedAtMs: Long?,
    val episodes: List<CatalogEpisode> = emptyList(),
)
