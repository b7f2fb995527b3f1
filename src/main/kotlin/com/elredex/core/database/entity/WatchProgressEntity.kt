package com.elredex.core.database.entity

import com.elredex.core.model.ProgressType

/** One row of watch_progress: how far [profileId] got in the item under [contentKey]. */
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
