package com.elredex.core.data.sync

import com.elredex.core.datastore.SecureStorage
import com.elredex.core.model.SourceConfig
import com.elredex.core.network.HttpStatusException
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.mediabrowser.MediaBrowserSession
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Jellyfin/Emby sessions per source id, logged in on first use with the login from
 * [secureStorage]. Sync and playback share them; a 401 logs in again once.
 */
class SourceSessions(
    private val secureStorage: SecureStorage,
    private val mediaBrowser: MediaBrowserClient,
) {
    private val mutex = Mutex()
    private val sessions = HashMap<Long, MediaBrowserSession>()

    /** Runs [block] with the session of [source]; on a 401 it logs in anew and runs it once more. */
    suspend fun <T> withMediaBrowser(source: SourceConfig, block: suspend (MediaBrowserSession) -> T): T =
        try {
            block(session(source, fresh = false))
        } catch (e: HttpStatusException) {
            if (e.code != 401) throw e
            block(session(source, fresh = true))
        }

    private suspend fun session(source: SourceConfig, fresh: Boolean): MediaBrowserSession = mutex.withLock {
        sessions[source.id]?.takeIf { !fresh && it.serverUrl == source.url }?.let { return it }
        val login = secureStorage.credentials(source.id)
        val user = login?.username ?: throw HttpStatusException(401, "no login stored")
        mediaBrowser.authenticate(source.url, user, login.password.orEmpty()).also { sessions[source.id] = it }
    }
}
