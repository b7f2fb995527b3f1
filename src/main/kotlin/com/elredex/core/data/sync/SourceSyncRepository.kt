/*
 * Runs one sync at a time under a mutex. sync looks up the source, publishes status and, on the IO
 * dispatcher, hands the source to a routine for its type. Each routine reads the remote catalogue
 * into CatalogChannel and CatalogItem lists and writes them with CatalogWriter in a transaction;
 * the M3U and Xtream routines then import the guide. One clock reading serves as the fallback
 * added-at time, the EPG sync stamp and the centre of the kept guide window. phase and progress
 * update the shared status flow as a routine moves on, and failure maps exceptions to error kinds.
 */
package com.elredex.core.data.sync

import com.elredex.core.common.time.Clock
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.model.UserAgents
import com.elredex.core.network.HttpStatusException
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.network.xtream.XtreamLogin
import java.io.IOException
import javax.xml.stream.XMLStreamException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * Syncs sources into the database, one at a time, with the client of each source type; logins
 * come from [secrets], never from the database. [status] tells the phase of the running sync and
 * the outcome of the last one.
 */
class SourceSyncRepository(
    private val localContentOpener: LocalContentOpener,
    private val database: C0reDatabase,
    private val sources: SourceRepository,
    private val preferences: UserPreferencesRepository,
    private val secrets: SecureStorage,
    private val sessions: SourceSessions,
    private val streams: HttpStreams,
    private val playlistImporter: PlaylistImporter,
    private val epgImporter: EpgImporter,
    private val xtream: XtreamClient,
    private val plex: PlexClient,
    private val mediaBrowser: MediaBrowserClient,
    private val stremio: StremioClient,
    private val clock: Clock,
) {
    /**
     * Shared by sync and syncAll, so two sources are never written at the same time.
     */
    private val mutex = Mutex()
    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    /**
     * Syncs the source [sourceId]; true when it finished. A failure is kept in [status] as
     * [SyncStatus.Failed]; cancellation is passed on. Concurrent calls wait for each other.
     */
    suspend fun sync(sourceId: Long): Boolean = mutex.withLock {
        // A missing source is reported as NOT_FOUND with no message.
        val source = sources.get(sourceId)
        if (source == null) {
            _status.value = SyncStatus.Failed(sourceId, SyncErrorKind.NOT_FOUND, null)
            return@withLock false
        }
        // CONNECTING is set before any network call, so a failure to open or log in shows during
        // this phase.
        _status.value = SyncStatus.Running(sourceId, source.name, SyncPhase.CONNECTING, 0)
        try {
            val report = withContext(Dispatchers.IO) { run(source, clock.nowMs()) }
            // Guide programmes do not count here. A read with no channels, movies or series is
            // EMPTY, and the last-synced time is left unchanged.
            if (report.channels + report.movies + report.series == 0) {
                _status.value = SyncStatus.Failed(sourceId, SyncErrorKind.EMPTY, null)
                return@withLock false
            }
            // A second clock reading is taken, so the stored time is when the sync ended.
            sources.setLastSynced(sourceId, clock.nowMs())
            _status.value = SyncStatus.Finished(sourceId, report)
            true
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this branch it would be caught
            // below and reported as a failure. Here it clears the status and is rethrown.
            _status.value = SyncStatus.Idle
            throw e
        } catch (e: Exception) {
            _status.value = failure(sourceId, e)
            false
        }
    }

    /** Syncs every enabled source, one after another. */
    suspend fun syncAll() {
        // Sources run one after another, and a failure shows only in status. Afterwards status
        // holds the outcome of the last source.
        sources.enabledSources().forEach { sync(it.id) }
    }

    /**
     * The when covers every SourceType, so a new type will not compile until it gets a routine
     * here.
     */
    private suspend fun run(source: SourceConfig, stamp: Long): SyncReport = when (source.type) {
        SourceType.M3U -> syncM3u(source, stamp)
        SourceType.XTREAM -> syncXtream(source, stamp)
        SourceType.PLEX -> syncPlex(source, stamp)
        SourceType.JELLYFIN, SourceType.EMBY -> syncMediaBrowser(source, stamp)
        SourceType.STREMIO -> syncStremio(source, stamp)
    }

    private suspend fun syncM3u(source: SourceConfig, stamp: Long): SyncReport {
        // The stream is opened before the CHANNELS phase is set, so an unreachable playlist fails
        // while still CONNECTING.
        val input = streams.open(source.url, UserAgents.first(source.userAgent), localContentOpener)
        phase(source, SyncPhase.CHANNELS)
        // use closes the stream after the import, which leaves it open itself. The stamp doubles
        // as the added-at time for new items.
        val (report, header) = input.use { playlistImporter.import(source.id, it, stamp) { n -> progress(n) } }
        // The source's own guide URL takes precedence over the first one in the playlist header.
        val programs = importEpg(source, source.epgUrl ?: header.epgUrls.firstOrNull(), stamp)
        return report.copy(programs = programs)
    }

    private suspend fun syncXtream(source: SourceConfig, stamp: Long): SyncReport {
        // An empty username counts as no login, and the 401 thrown here maps to AUTH.
        val login = secrets.credentials(source.id)?.takeIf { !it.username.isNullOrEmpty() }
            ?.let { XtreamLogin(source.url, it.username.orEmpty(), it.password.orEmpty(), UserAgents.first(source.userAgent)) }
            ?: throw HttpStatusException(401, "no login stored")
        // Authenticating first stops a wrong login before any list is fetched.
        xtream.authenticate(login)

        phase(source, SyncPhase.CHANNELS)
        // Maps category id to name; a stream whose category id is null or unknown gets a null
        // group.
        val liveGroups = xtream.liveCategories(login).associate { it.id to it.name }
        val channels = xtream.liveStreams(login).map { s ->
            CatalogChannel(
                s.name, s.number, s.iconUrl, s.categoryId?.let(liveGroups::get), s.epgChannelId,
                // The stream id names the stream across sources: panels all number theirs 1, 2, 3 …
                "${StreamRef.XTREAM}live/${s.streamId}.ts", "${source.url.trimEnd('/')}/live/${s.streamId}",
            )
        }
        progress(channels.size)

        phase(source, SyncPhase.MOVIES)
        val vodGroups = xtream.vodCategories(login).associate { it.id to it.name }
        // A movie without a container extension gets "mp4".
        val movies = xtream.vodStreams(login).map { s ->
            CatalogItem(
                ContentKind.MOVIE, s.name, s.iconUrl, null, null, s.rating, null, null,
                "${StreamRef.XTREAM}movie/${s.streamId}.${s.containerExtension ?: "mp4"}", s.categoryId?.let(vodGroups::get), s.addedAtMs,
            )
        }
        progress(movies.size)

        phase(source, SyncPhase.SERIES)
        val seriesGroups = xtream.seriesCategories(login).associate { it.id to it.name }
        // Series are stored with a show reference and no episodes; loadEpisodes in
        // SourceContentResolver fetches them later.
        val series = xtream.series(login).map { s ->
            CatalogItem(
                ContentKind.SERIES, s.name, s.coverUrl, s.year, s.genre, s.rating, null, s.plot,
                "${StreamRef.XTREAM}show/${s.seriesId}", s.categoryId?.let(seriesGroups::get), null,
            )
        }
        progress(series.size)
        // All three lists are written in one transaction, and the guide import follows outside it.
        database.transaction { c -> CatalogWriter.write(c, source.id, channels, movies + series, stamp) }

        // The source's own guide URL takes precedence over the one the server reports.
        val programs = importEpg(source, source.epgUrl ?: xtream.epgUrl(login), stamp)
        return SyncReport(channels.size, movies.size, series.size, programs)
    }

    private suspend fun syncPlex(source: SourceConfig, stamp: Long): SyncReport {
        // The token is kept in the stored password field.
        val token = secrets.credentials(source.id)?.password ?: throw HttpStatusException(401, "no token stored")
        // Checking identity first rejects a bad token before libraries are listed.
        plex.identity(source.url, token)
        val libraries = plex.libraries(source.url, token)
        val items = ArrayList<CatalogItem>()
        // There are two passes, movie libraries and then show libraries, each with its own phase.
        // Other library types are skipped.
        for ((type, kind, phase) in listOf(Triple("movie", ContentKind.MOVIE, SyncPhase.MOVIES), Triple("show", ContentKind.SERIES, SyncPhase.SERIES))) {
            phase(source, phase)
            // A movie without a part key has nothing to play and is skipped. Thumbnails become
            // image references, which resolveUrl later signs with the token.
            libraries.filter { it.type == type }.forEach { lib ->
                plex.libraryItems(source.url, token, lib.key).forEach { i ->
                    val ref = if (kind == ContentKind.MOVIE) i.partKey?.let { StreamRef.PLEX + it } ?: return@forEach
                    else "${StreamRef.PLEX}show/${i.ratingKey}"
                    items += CatalogItem(
                        kind, i.title, i.thumb?.let { StreamRef.image(source.id, it) }, i.year, i.genres.firstOrNull(), i.rating,
                        i.durationMs?.div(1000)?.toInt(), i.summary, ref, lib.title, null,
                    )
                }
                // Counts this kind's items from all libraries read so far, not just this library.
                progress(items.count { it.kind == kind })
            }
        }
        return writeVod(source, items, stamp)
    }

    private suspend fun syncMediaBrowser(source: SourceConfig, stamp: Long): SyncReport {
        val items = ArrayList<CatalogItem>()
        for ((type, kind, phase) in listOf(Triple("Movie", ContentKind.MOVIE, SyncPhase.MOVIES), Triple("Series", ContentKind.SERIES, SyncPhase.SERIES))) {
            phase(source, phase)
            // Movie references carry the first listed container as their extension. Each kind's
            // listing goes through the session, with one fresh login after a 401.
            sessions.withMediaBrowser(source) { mediaBrowser.items(it, type) }.forEach { i ->
                val ref = if (kind == ContentKind.MOVIE) "${StreamRef.MEDIA_BROWSER}video/${i.id}" + (i.container?.let { ".${it.substringBefore(',')}" } ?: "")
                else "${StreamRef.MEDIA_BROWSER}show/${i.id}"
                // The first genre serves as both genre and category, and the image is always the
                // item's Primary image.
                items += CatalogItem(
                    kind, i.name, StreamRef.image(source.id, "Items/${i.id}/Images/Primary"), i.year, i.genres.firstOrNull(), i.rating,
                    i.durationSec, i.overview, ref, i.genres.firstOrNull(), null,
                )
            }
            progress(items.count { it.kind == kind })
        }
        return writeVod(source, items, stamp)
    }

    private suspend fun syncStremio(source: SourceConfig, stamp: Long): SyncReport {
        val manifest = stremio.manifest(source.url)
        val items = ArrayList<CatalogItem>()
        for ((type, kind, phase) in listOf(Triple("movie", ContentKind.MOVIE, SyncPhase.MOVIES), Triple("series", ContentKind.SERIES, SyncPhase.SERIES))) {
            phase(source, phase)
            manifest.catalogs.filter { it.type == type }.forEach { catalog ->
                // Catalogs page on without end; the first pages are taken.
                var skip = 0
                // At most STREMIO_PAGES pages are read per catalog, and skip advances by the size
                // of the page just read.
                repeat(STREMIO_PAGES) {
                    val page = stremio.catalog(source.url, catalog, skip)
                    // An empty page ends this catalog and moves on to the next.
                    if (page.isEmpty()) return@forEach
                    page.forEach { m ->
                        items += CatalogItem(
                            kind, m.name, m.posterUrl, m.year, m.genres.firstOrNull(), m.rating, null, m.description,
                            if (kind == ContentKind.MOVIE) "${StreamRef.STREMIO}movie/${m.id}" else "${StreamRef.STREMIO}show/${m.id}",
                            catalog.name.ifEmpty { catalog.id }, null,
                        )
                    }
                    skip += page.size
                    progress(items.count { it.kind == kind })
                }
            }
        }
        // One title may stand in several catalogs; it is kept once per category.
        return writeVod(source, items.distinctBy { Triple(it.kind, it.streamUrl, it.group) }, stamp)
    }

    /**
     * Channels are passed empty, which removes any channels the source had. The counts are taken
     * from the deduplicated list.
     */
    private fun writeVod(source: SourceConfig, items: List<CatalogItem>, stamp: Long): SyncReport {
        phase(source, SyncPhase.CLEANUP)
        database.transaction { c -> CatalogWriter.write(c, source.id, emptyList(), items, stamp) }
        return SyncReport(0, items.count { it.kind == ContentKind.MOVIE }, items.count { it.kind == ContentKind.SERIES }, 0)
    }

    /**
     * Imports the guide at [url] when there is one, keeping the preferences' number of days around now
     * and shifting its times by the source's offset plus the global one.
     */
    private suspend fun importEpg(source: SourceConfig, url: String?, stamp: Long): Int {
        // Without a URL nothing is imported and the phase is left as it was.
        if (url.isNullOrBlank()) return 0
        phase(source, SyncPhase.EPG)
        val prefs = preferences.preferences.first()
        // The window runs from keepMs before the stamp to keepMs after it: 3 days to keep spans
        // six days centred on the sync.
        val keepMs = prefs.epgDaysToKeep * DAY_MS
        // The offsets add up: a source offset of +60 and a global offset of -30 shift times by +30
        // minutes.
        val offset = source.epgOffsetMinutes + prefs.player.epgGlobalOffsetMinutes
        val count = streams.open(url, UserAgents.first(source.userAgent), localContentOpener).use { input ->
            epgImporter.import(source.id, input, offset, stamp - keepMs, stamp + keepMs, stamp) { n -> progress(n) }
        }
        phase(source, SyncPhase.CLEANUP)
        return count
    }

    private fun phase(source: SourceConfig, phase: SyncPhase) {
        // Each phase restarts the processed count at 0.
        _status.value = SyncStatus.Running(source.id, source.name, phase, 0)
    }

    /**
     * Progress reports arriving when no sync is running are ignored.
     */
    private fun progress(processed: Int) {
        (_status.value as? SyncStatus.Running)?.let { _status.value = it.copy(processed = processed) }
    }

    private fun failure(sourceId: Long, e: Exception): SyncStatus.Failed {
        // For example, a 403 maps to AUTH, a 500 to HTTP and a plain IOException to NETWORK.
        // HttpStatusException is tested before IOException.
        val kind = when (e) {
            is HttpStatusException -> when (e.code) {
                401, 403 -> SyncErrorKind.AUTH
                404 -> SyncErrorKind.NOT_FOUND
                else -> SyncErrorKind.HTTP
            }
            is SerializationException, is XMLStreamException, is IllegalArgumentException -> SyncErrorKind.PARSE
            is IOException -> SyncErrorKind.NETWORK
            else -> SyncErrorKind.UNKNOWN
        }
        // When an exception has no message, its class name is used instead.
        return SyncStatus.Failed(sourceId, kind, e.message ?: e.javaClass.simpleName)
    }

    private companion object {
        const val DAY_MS = 24 * 60 * 60_000L
        const val STREMIO_PAGES = 5
    }
}
