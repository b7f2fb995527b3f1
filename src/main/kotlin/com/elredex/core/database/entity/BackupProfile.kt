package com.elredex.core.database.entity

import kotlinx.serialization.Serializable

/** A profile as a backup carries it, with its id, so favourites and progress keep their owner. */
@Serializable
data class BackupProfile(
    val id: Long,
    val name: String,
    val isKids: Boolean,
    val isDefault: Boolean,
)
