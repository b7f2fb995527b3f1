package com.elredex.core.database.entity

import kotlinx.serialization.Serializable

/**
 * A favourite channel of a profile. Channel ids change with every sync, so the channel is found
 * again by its source and its stream id, or by its name where the source gives no stream id.
 */
@Serializable
data class BackupFavorite(
    val profileId: Long,
    val sourceId: Long,
    val streamId: String,
    val channelName: String,
)
