package com.elredex.core.data.sync

import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.network.xtream.XtreamLogin
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Turns a stored stream reference (see [StreamRef]) of a source into a playable URL: Xtream
 * credentials and the Plex token come from [secureStorage], the Jellyfin/Emby token from
 * [sessions]. Other URLs are played as stored.
 */
class StreamUrlResolver(
    private val sources: SourceRepository,
    private val secureStorage: SecureStorage,
    private val sessions: SourceSessions,
) {
    /** The stream of [ref] with the source's user agents; null when the source or its login is missing. */
    suspend fun resolve(sourceId: Long, ref: String): ResolvedStream? {
        val source = sources.get(sourceId) ?: return null
        val url = when {
            ref.startsWith(StreamRef.XTREAM) -> {
                val login = secureStorage.credentials(sourceId) ?: return null
                val (kind, file) = ref.removePrefix(StreamRef.XTREAM).split('/', limit = 2).takeIf { it.size == 2 } ?: return null
                XtreamLogin(source.url, login.username.orEmpty(), login.password.orEmpty()).base.toHttpUrl().newBuilder()
                    .addPathSegment(kind).addPathSegment(login.username.orEmpty()).addPathSegment(login.password.orEmpty())
                    .addPathSegment(file).build().toString()
            }
            ref.startsWith(StreamRef.PLEX) -> {
                val token = secureStorage.credentials(sourceId)?.password ?: return null
                (source.url.trim().trimEnd('/') + ref.removePrefix(StreamRef.PLEX)).toHttpUrl().newBuilder()
                    .addQueryParameter("X-Plex-Token", token).build().toString()
            }
            ref.startsWith(StreamRef.MEDIA_BROWSER + "video/") -> {
                val file = ref.removePrefix(StreamRef.MEDIA_BROWSER + "video/")
                sessions.withMediaBrowser(source) { s ->
                    (s.serverUrl.trim().trimEnd('/') + "/Videos/" + file.substringBefore('.') + "/stream" +
                        file.substringAfter('.', "").let { if (it.isEmpty()) "" else ".$it" }).toHttpUrl().newBuilder()
                        .addQueryParameter("static", "true").addQueryParameter("api_key", s.accessToken).build().toString()
                }
            }
            else -> return ResolvedStream(ref, source.userAgent, null, null)
        }
        return ResolvedStream(url, source.userAgent, null, ref)
    }
}
