package com.elredex.core.data.backup

import com.elredex.core.database.entity.BackupCategory
import com.elredex.core.database.entity.BackupFavorite
import com.elredex.core.database.entity.BackupProfile
import com.elredex.core.database.entity.BackupSource
import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.datastore.UserPreferences
import kotlinx.serialization.Serializable

/**
 * The content of a backup: sources with their logins, profiles, category changes, favourites,
 * settings, watch progress, the parental PIN as its hash and the OpenSubtitles and Trakt access.
 * The catalogue and the guide are left out; a restore syncs the sources again.
 */
@Serializable
data class BackupPayload(
    val createdAt: Long,
    val sources: List<BackupSource>,
    val profiles: List<BackupProfile>,
    val activeProfileId: Long,
    val categories: List<BackupCategory> = emptyList(),
    val favorites: List<BackupFavorite> = emptyList(),
    val preferences: UserPreferences = UserPreferences(),
    val progress: List<WatchProgressEntity> = emptyList(),
    val parentalPinHash: String? = null,
    val openSubtitlesApiKey: String? = null,
    val openSubtitlesUser: String? = null,
    val openSubtitlesPassword: String? = null,
    val traktClientId: String? = null,
    val traktClientSecret: String? = null,
    val traktAccessToken: String? = null,
)
