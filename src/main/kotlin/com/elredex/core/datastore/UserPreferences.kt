package com.elredex.core.datastore

import com.elredex.core.model.PlayerSettings
import kotlinx.serialization.Serializable

/** The user's settings; every field has a default, so `UserPreferences()` is the first-start state. */
@Serializable
data class UserPreferences(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val oledBlack: Boolean = false,
    val glassEffects: Boolean = true,
    val dynamicColor: Boolean = false,
    val expertMode: Boolean = false,
    /** Days of TV guide kept after sync (1..14). */
    val epgDaysToKeep: Int = 3,
    val remindersEnabled: Boolean = true,
    /** Minutes before a programme starts that its reminder fires (0..30). */
    val reminderLeadMinutes: Int = 5,
    val syncWifiOnly: Boolean = false,
    val backgroundSync: SyncInterval = SyncInterval.H12,
    val hideLockedCategories: Boolean = false,
    /** User agents tried in turn for sources without their own. */
    val defaultUserAgents: List<String> = emptyList(),
    @Serializable(with = PlayerSettingsSerializer::class)
    val player: PlayerSettings = PlayerSettings(),
)
