package com.elredex.core.network.xtream

/** A live channel or a movie of the panel (the movie-only fields are null for channels). */
data class XtreamStream(
    val streamId: Long,
    val name: String,
    val iconUrl: String?,
    val categoryId: String?,
    /** Live: `num`, the channel number. */
    val number: Int?,
    /** Live: `epg_channel_id`, the guide id. */
    val epgChannelId: String?,
    /** Live: days of catch-up archive (`tv_archive_duration`) when `tv_archive` is on. */
    val archiveDays: Int?,
    /** Movie: the file extension its URL needs, e.g. "mkv". */
    val containerExtension: String?,
    val rating: Double?,
    /** `added` in epoch ms. */
    val addedAtMs: Long?,
)
