/*
 * Maps stored references back to calls on each source type's client. Stream references go either
 * to a fresh Stremio lookup or to StreamUrlResolver. Image references are split into a source id
 * and a path. Episode loading fetches from the provider and hands the list to
 * CatalogWriter.writeEpisodes. Logins are read from secure storage on every call, and
 * Jellyfin/Emby calls go through SourceSessions, so they share its cached session and its single
 * retry after a 401.
 */
package com.elredex.core.data.sync

import com.elredex.core.database.VodDao
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.ContentKind
import com.elredex.core.model.ContentResolver
import com.elredex.core.model.SourceType
import com.elredex.core.model.UserAgents
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.network.xtream.XtreamLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Turns stored content into what can be fetched: stream references into playable streams
 * (Stremio streams are looked up anew each time), server-relative images into loadable URLs,
 * and loads a series' episodes from its provider. A source without user agents plays with the
 * preferences' default ones.
 */
class SourceContentResolver(
    private val sources: SourceRepository,
    private val vodItems: VodDao,
    private val sessions: SourceSessions,
    private val xtream: XtreamClient,
    private val plex: PlexClient,
    private val mediaBrowser: MediaBrowserClient,
    private val stremio: StremioClient,
    private val resolver: StreamUrlResolver,
    private val secureStorage: SecureStorage,
    private val preferences: UserPreferencesRepository? = null,
) : ContentResolver {
    /** http(s) URLs as they are; a source's server-relative image with its token; null otherwise. */
    override suspend fun resolveUrl(url: String): String? {
        // Anything without the image prefix passes only as an absolute http or https URL; other
        // schemes give null.
        if (!url.startsWith(StreamRef.IMAGE)) return url.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        val rest = url.removePrefix(StreamRef.IMAGE)
        // The rest is the source id, then the path after the first slash:
        // "12/Items/abc/Images/Primary" gives source 12 and path Items/abc/Images/Primary. A
        // non-numeric id or an unknown source gives null.
        val source = rest.substringBefore('/').toLongOrNull()?.let { sources.get(it) } ?: return null
        val path = rest.substringAfter('/')
        return when (source.type) {
            // The Plex token is kept as the stored password; without it no URL is built.
            SourceType.PLEX -> plex.imageUrl(source.url, secureStorage.credentials(source.id)?.password ?: return null, path)
            // Only the item id is passed on: Items/abc/Images/Primary becomes abc.
            SourceType.JELLYFIN, SourceType.EMBY ->
                sessions.withMediaBrowser(source) { mediaBrowser.imageUrl(it, path.removePrefix("Items/").substringBefore('/')) }
            else -> null
        }
    }

    /**
     * The playable stream of [url], a stream stored for [sourceId] or the [ResolvedStream.persistentUrl]
     * of an earlier call; null when it cannot be played.
     */
    suspend fun resolvePlayback(sourceId: Long, url: String): ResolvedStream? {
        val stream = if (url.startsWith(StreamRef.STREMIO)) stremioStream(sourceId, url) else resolver.resolve(sourceId, url)
        stream ?: return null
        // A user agent set by the stream or its source wins; the defaults only fill a gap.
        if (stream.userAgent != null) return stream
        // When there is no preferences repository, the defaults are empty. Formatting them then
        // gives an empty string, which ifEmpty turns into null.
        val defaults = preferences?.preferences?.first()?.defaultUserAgents.orEmpty()
        return stream.copy(userAgent = UserAgents.format(defaults).ifEmpty { null })
    }

    /** Fetches the episodes of the series [seriesId] from its provider and stores them; true when done. */
    suspend fun loadEpisodes(seriesId: Long): Boolean {
        // The item is read on the IO dispatcher. An unknown id or a non-series item returns false
        // without calling any provider.
        val series = withContext(Dispatchers.IO) { vodItems.getItem(seriesId) }?.takeIf { it.kind == ContentKind.SERIES } ?: return false
        val source = sources.get(series.sourceId) ?: return false
        val ref = series.streamUrl
        val episodes = when (source.type) {
            // Playlist series come with their episodes.
            SourceType.M3U -> return true
            SourceType.XTREAM -> {
                // A reference that showId cannot read, or a non-numeric show id, returns false.
                val id = StreamRef.showId(ref, StreamRef.XTREAM)?.toLongOrNull() ?: return false
                val login = secureStorage.credentials(source.id) ?: return false
                // The episode reference holds no credentials and is rebuilt the same way on every
                // load. Since writeEpisodes matches by stream_url, a reloaded episode keeps its
                // row.
                xtream.seriesEpisodes(XtreamLogin(source.url, login.username.orEmpty(), login.password.orEmpty(), UserAgents.first(source.userAgent)), id)
                    .map { CatalogEpisode(it.season, it.episode, it.title, it.plot, "${StreamRef.XTREAM}series/${it.id}.${it.containerExtension}") }
            }
            SourceType.PLEX -> {
                val key = StreamRef.showId(ref, StreamRef.PLEX) ?: return false
                val token = secureStorage.credentials(source.id)?.password ?: return false
                // Plex episodes without a part key are dropped. A missing season becomes 1 and a
                // missing episode number becomes 0.
                plex.episodes(source.url, token, key).mapNotNull { e ->
                    CatalogEpisode(e.season ?: 1, e.episode ?: 0, e.title, e.summary, StreamRef.PLEX + (e.partKey ?: return@mapNotNull null))
                }
            }
            SourceType.JELLYFIN, SourceType.EMBY -> {
                val id = StreamRef.showId(ref, StreamRef.MEDIA_BROWSER) ?: return false
                // Only the first container is used as the extension, so "mkv,webm" gives ".mkv".
                sessions.withMediaBrowser(source) { mediaBrowser.episodes(it, id) }.map { e ->
                    CatalogEpisode(
                        e.season ?: 1, e.episode ?: 0, e.name, e.overview,
                        "${StreamRef.MEDIA_BROWSER}video/${e.id}" + (e.container?.let { ".${it.substringBefore(',')}" } ?: ""),
                    )
                }
            }
            SourceType.STREMIO -> {
                val id = StreamRef.showId(ref, StreamRef.STREMIO) ?: return false
                stremio.meta(source.url, "series", id)?.videos.orEmpty().map { v ->
                    CatalogEpisode(v.season ?: 1, v.episode ?: 0, v.title, v.overview, "${StreamRef.STREMIO}series/${v.id}")
                }
            }
        }
        // The write runs on IO in one transaction. An empty list deletes every stored episode of
        // the series.
        withContext(Dispatchers.IO) { vodItems.transaction { c -> CatalogWriter.writeEpisodes(c, source.id, seriesId, episodes) } }
        return true
    }

    /**
     * Looks up a playable stream from the add-on each time a Stremio reference is played.
     */
    private suspend fun stremioStream(sourceId: Long, ref: String): ResolvedStream? {
        val source = sources.get(sourceId) ?: return null
        // The reference is split at its first slash only, so "movie/abc/1" gives type movie and id
        // abc/1. A reference without a slash gives null.
        val (type, id) = ref.removePrefix(StreamRef.STREMIO).split('/', limit = 2).takeIf { it.size == 2 } ?: return null
        // Only the add-on's first stream is used.
        val s = stremio.streams(source.url, type, id).firstOrNull() ?: return null
        // The reference itself becomes persistentUrl, so the stored value stays the reference and
        // is looked up again at the next play.
        return ResolvedStream(s.url, s.userAgent ?: source.userAgent, s.referrer, ref)
    }
}
