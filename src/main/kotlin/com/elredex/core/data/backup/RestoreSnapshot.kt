package com.elredex.core.data.backup

import com.elredex.core.datastore.UserPreferences
import kotlinx.serialization.Serializable

/** The non-database half of a restore snapshot: the secure store and the preferences as they were. */
@Serializable
internal data class RestoreSnapshot(
    val secure: Map<String, String>,
    val preferences: UserPreferences,
    val activeProfileId: Long,
)
