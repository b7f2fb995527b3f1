/*
 * The preferences are kept as one JSON string under a single key, and the profile id under
 * another. Both read flows map store.data and drop repeats, so an edit to one key does not re-emit
 * the other. Writes go through store.edit, which runs under a lock, so concurrent updates are
 * applied one after another.
 */
package com.elredex.core.datastore

import com.elredex.core.model.PlayerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** The user preferences and the active profile id, kept in the preferences store. */
class UserPreferencesRepository(private val store: KeyValueStore) {
    /**
     * Re-decodes on every store change; distinctUntilChanged compares the data-class values.
     */
    val preferences: Flow<UserPreferences> =
        store.data.map { decode(it[KEY_PREFS]) }.distinctUntilChanged()
    val playerSettings: Flow<PlayerSettings> = preferences.map { it.player }.distinctUntilChanged()

    /** Id of the active profile; 1 (the default profile) until another is chosen. */
    val activeProfileId: Flow<Long> =
        store.data.map { it[KEY_PROFILE]?.toLong() ?: DEFAULT_PROFILE_ID }.distinctUntilChanged()

    suspend fun update(transform: (UserPreferences) -> UserPreferences) = withContext(Dispatchers.IO) {
        // The transform sees the map as it is inside the locked edit, so two parallel updates both
        // land.
        store.edit { put(KEY_PREFS, json.encodeToString(UserPreferences.serializer(), transform(decode(get(KEY_PREFS))))) }
    }

    /**
     * Goes through update, so player edits share its read-modify-write.
     */
    suspend fun updatePlayer(transform: (PlayerSettings) -> PlayerSettings) =
        update { it.copy(player = transform(it.player)) }

    suspend fun setActiveProfileId(id: Long) = withContext(Dispatchers.IO) {
        store.edit { put(KEY_PROFILE, id.toString()) }
    }

    /**
     * A missing key yields first-start defaults.
     */
    private fun decode(text: String?): UserPreferences =
        text?.let { json.decodeFromString(UserPreferences.serializer(), it) } ?: UserPreferences()

    private companion object {
        const val KEY_PREFS = "userPreferences"
        const val KEY_PROFILE = "activeProfileId"
        const val DEFAULT_PROFILE_ID = 1L
        // ignoreUnknownKeys lets stored JSON carry fields that UserPreferences lacks;
        // encodeDefaults writes every field out.
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
