package com.elredex.core.model

/**
 * A configured source. The fields after [lastSyncedAt] carry what the source editor asks for;
 * the secret itself lives in the secure store.
 */
data class SourceConfig(
    val id: Long = 0,
    val name: String,
    val type: SourceType,
    val url: String,
    /** Epoch ms of the last successful sync; null when never synced. */
    val lastSyncedAt: Long? = null,
    val username: String? = null,
    val password: String? = null,
    val epgUrl: String? = null,
    /** One user agent or a fallback list in the form of [UserAgents.format]. */
    val userAgent: String? = null,
    val epgOffsetMinutes: Int = 0,
    val enabled: Boolean = true,
)
