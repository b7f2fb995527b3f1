package com.elredex.core.datastore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Credentials and tokens in the secure store: per-source logins, OpenSubtitles access and Trakt
 * client data and token. The parental PIN shares the store under its own "parental." keys.
 */
class SecureStorage(private val store: KeyValueStore) {
    val openSubtitlesApiKey: Flow<String?> = value(OS_API_KEY)
    val traktConfigured: Flow<Boolean> =
        store.data.map { !it[TRAKT_ID].isNullOrBlank() && !it[TRAKT_SECRET].isNullOrBlank() }.distinctUntilChanged()
    val traktConnected: Flow<Boolean> = value(TRAKT_TOKEN).map { !it.isNullOrBlank() }

    suspend fun credentials(sourceId: Long): SourceCredentials? =
        store[sourceKey(sourceId)]?.let { Json.decodeFromString(SourceCredentials.serializer(), it) }

    /** Stores the login of [sourceId]; null removes it. */
    suspend fun setCredentials(sourceId: Long, credentials: SourceCredentials?) = write {
        if (credentials == null) remove(sourceKey(sourceId))
        else put(sourceKey(sourceId), Json.encodeToString(SourceCredentials.serializer(), credentials))
    }

    /** User and password for OpenSubtitles, or null when either is missing. */
    suspend fun openSubtitlesLogin(): Pair<String, String>? {
        val user = store[OS_USER] ?: return null
        val pass = store[OS_PASS] ?: return null
        return user to pass
    }

    /** Writes all three as they stand; a blank value removes its entry. */
    suspend fun setOpenSubtitles(apiKey: String, user: String, pass: String) = write {
        putOrRemove(OS_API_KEY, apiKey); putOrRemove(OS_USER, user); putOrRemove(OS_PASS, pass)
    }

    /** Writes both as they stand; a blank value removes its entry. */
    suspend fun setTraktClient(clientId: String, clientSecret: String) = write {
        putOrRemove(TRAKT_ID, clientId); putOrRemove(TRAKT_SECRET, clientSecret)
    }

    /** Trakt client id and secret, or null when not configured. */
    suspend fun traktClient(): Pair<String, String>? {
        val id = store[TRAKT_ID] ?: return null
        val secret = store[TRAKT_SECRET] ?: return null
        return id to secret
    }

    suspend fun traktAccessToken(): String? = store[TRAKT_TOKEN]

    /** Stores the Trakt access token; null or blank disconnects. */
    suspend fun setTraktAccessToken(token: String?) = write { putOrRemove(TRAKT_TOKEN, token) }

    /** Every entry of the store, PIN hash included, for a backup and its restore snapshot. */
    internal fun entries(): Map<String, String> = store.data.value

    /** Replaces the whole store with [entries] (a restore and its rollback). */
    internal suspend fun replaceAll(entries: Map<String, String>) = write { clear(); putAll(entries) }

    private fun value(key: String): Flow<String?> = store.data.map { it[key] }.distinctUntilChanged()

    private suspend fun write(block: MutableMap<String, String>.() -> Unit) =
        withContext(Dispatchers.IO) { store.edit(block) }

    private fun MutableMap<String, String>.putOrRemove(key: String, value: String?) {
        if (value.isNullOrBlank()) remove(key) else put(key, value)
    }

    private fun sourceKey(sourceId: Long) = "source.$sourceId.credentials"

    private companion object {
        const val OS_API_KEY = "openSubtitles.apiKey"
        const val OS_USER = "openSubtitles.user"
        const val OS_PASS = "openSubtitles.password"
        const val TRAKT_ID = "trakt.clientId"
        const val TRAKT_SECRET = "trakt.clientSecret"
        const val TRAKT_TOKEN = "trakt.accessToken"
    }
}
