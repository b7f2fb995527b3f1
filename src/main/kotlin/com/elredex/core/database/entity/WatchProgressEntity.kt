package com.elredex.core.database.entity

import com.elredex.core.model.ProgressType
import kotlinx.serialization.Serializable

/** One row of watch_progress: how far [profileId] got in the item under [contentKey]. */
@Serializable
data class WatchProgressEntity(
    val contentKey: String,
    val type: ProgressType,
    val itemId: Long,
    val title: String,
    val posterUrl: String?,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val completed: Boolean,
    val profileId: Long,
)
