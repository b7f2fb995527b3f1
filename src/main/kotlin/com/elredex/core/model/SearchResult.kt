package com.elredex.core.model

/** One hit; [id] is a channel, programme or VOD item id depending on [type]. */
data class SearchResult(
    val type: SearchResultType,
    val id: Long,
    val title: String,
    val subtitle: String?,
    val imageUrl: String?,
    /** Start of a programme in epoch ms; null for other types. */
    val startMs: Long?,
)
