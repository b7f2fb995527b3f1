package com.elredex.core.database.entity

import com.elredex.core.model.SourceType
import kotlinx.serialization.Serializable

/** A source as a backup carries it; the login comes from the secure store, never from the database. */
@Serializable
data class BackupSource(
    val id: Long,
    val name: String,
    val type: SourceType,
    val url: String,
    val epgUrl: String? = null,
    val userAgent: String? = null,
    val epgOffsetMinutes: Int = 0,
    val enabled: Boolean = true,
    val username: String? = null,
    val password: String? = null,
)
