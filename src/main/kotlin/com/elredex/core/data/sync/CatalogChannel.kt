package com.elredex.core.data.sync

/** A live channel as an importer read it, before it is written. */
internal data class CatalogChannel(
    val name: String,
    val number: Int?,
    val logoUrl: String?,
    val group: String?,
    val epgChannelId: String?,
    val streamUrl: String,
    val streamId: String,
)
