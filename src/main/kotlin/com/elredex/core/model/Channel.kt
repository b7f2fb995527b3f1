package com.elredex.core.model

/** A live channel of a source; [epgChannelId] links it to its guide data. */
data class Channel(
    val id: Long,
    val sourceId: Long,
    val name: String,
    val number: Int?,
    val logoUrl: String?,
    val groupTitle: String?,
    val epgChannelId: String?,
    val categoryId: Long?,
    val streamUrl: String,
    /** Names the stream across sources (a playlist entry's URL, an Xtream panel's address with its number); keys the EPG cache of the guide grid. */
    val streamId: String,
    val isFavorite: Boolean,
)
