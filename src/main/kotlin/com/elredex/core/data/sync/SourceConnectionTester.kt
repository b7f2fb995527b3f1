package com.elredex.core.data.sync

import com.elredex.core.common.AppResult
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.model.UserAgents
import com.elredex.core.network.HttpStatusException
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.network.xtream.XtreamLogin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tries a source as the editor holds it (saved or not, login included) without storing
 * anything: the playlist must start with `#EXTM3U`, servers must accept the login, an add-on
 * must serve its manifest.
 */
class SourceConnectionTester(
    private val xtream: XtreamClient,
    private val plex: PlexClient,
    private val mediaBrowser: MediaBrowserClient,
    private val stremio: StremioClient,
    private val http: HttpStreams,
) {
    /** Success when [source] answers as its type should; otherwise the error with its cause. */
    suspend fun test(source: SourceConfig): AppResult<Unit> = try {
        val userAgent = UserAgents.first(source.userAgent)
        when (source.type) {
            SourceType.M3U -> {
                val head = http.open(source.url, userAgent).use { withContext(Dispatchers.IO) { it.bufferedReader().readLine() } }
                if (head?.removePrefix("\uFEFF")?.trim()?.startsWith("#EXTM3U") != true) throw IllegalArgumentException("not an M3U playlist")
            }
            SourceType.XTREAM ->
                xtream.authenticate(XtreamLogin(source.url, source.username.orEmpty(), source.password.orEmpty(), userAgent))
            SourceType.PLEX -> plex.identity(source.url, source.password ?: throw HttpStatusException(401, "no token"))
            SourceType.JELLYFIN, SourceType.EMBY ->
                mediaBrowser.authenticate(source.url, source.username.orEmpty(), source.password.orEmpty())
            SourceType.STREMIO -> stremio.manifest(source.url)
        }
        AppResult.Success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppResult.Error(e.message ?: e.javaClass.simpleName, e)
    }
}
