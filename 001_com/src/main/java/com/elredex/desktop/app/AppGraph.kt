/*
 * Builds the desktop app's long-lived services once, in constructor order, all rooted in a single
 * data directory. Storage comes first: the database file and the data stores under dataDir feed
 * secure storage, preferences and parental control. A single OkHttp client, JSON configuration and
 * IO dispatcher are shared by the network clients. Those clients then feed the sync,
 * connection-test, content-resolving and Trakt services. The content repositories read through an
 * active profile that follows the preferences and a source filter fixed to null. close releases
 * the database when the app is done with the graph.
 */
package com.elredex.desktop.app

import com.elredex.core.common.time.Clock
import com.elredex.core.data.profile.ProfileRepository
import com.elredex.core.data.source.SourceSecrets
import com.elredex.core.data.sync.EpgImporter
import com.elredex.core.data.sync.FileLocalContentOpener
import com.elredex.core.data.sync.HttpStreams
import com.elredex.core.data.sync.PlaylistImporter
import com.elredex.core.data.sync.SourceConnectionTester
import com.elredex.core.data.sync.SourceContentResolver
import com.elredex.core.data.sync.SourceSessions
import com.elredex.core.data.sync.SourceSyncRepository
import com.elredex.core.data.sync.StreamUrlResolver
import com.elredex.core.data.trakt.TraktRepository
import com.elredex.core.data.trakt.TraktScrobbler
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.repository.ActiveProfileIdSource
import com.elredex.core.database.repository.ActiveSourceIdSource
import com.elredex.core.database.repository.LiveRepository
import com.elredex.core.database.repository.SearchRepository
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.database.repository.VodRepository
import com.elredex.core.datastore.DesktopBootClock
import com.elredex.core.datastore.DesktopDataStores
import com.elredex.core.datastore.ParentalControl
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.datastore.crypto.PinHasher
import com.elredex.core.model.WidgetUpdater
import com.elredex.core.network.di.HttpClientFactory
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.trakt.TraktClient
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.parsers.m3u.M3uParser
import com.elredex.core.parsers.xmltv.SportEventClassifier
import com.elredex.core.parsers.xmltv.XmltvParser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.flowOf
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * The desktop composition root: hand-wires the application scope, the clock, the database and
 * the shared repositories, all backed by storage under [dataDir].
 */
class AppGraph(val dataDir: File = AppDirs.data) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the whole
     * scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val clock: Clock = Clock.system

    /**
     * Opened eagerly while the graph is constructed, so creating an AppGraph already touches the
     * disk.
     */
    val database = C0reDatabase.open(File(dataDir, "c0re.db"))

    private val stores = DesktopDataStores(dataDir)
    val secureStorage = SecureStorage(stores.secure)

    val preferences = UserPreferencesRepository(stores.preferences)
    /**
     * Shares the secure store with secureStorage and takes both the wall clock and
     * DesktopBootClock as time sources.
     */
    val parentalControl = ParentalControl(stores.secure, PinHasher(), clock, DesktopBootClock)

    /**
     * This one client and the JSON instance below are handed to every network client, to
     * HttpStreams and to Trakt, so they all share one connection pool and configuration.
     */
    val okHttp: OkHttpClient = HttpClientFactory.create(false)
    private val json: Json = C0reNetworkJson.default
    private val ioDispatcher = Dispatchers.IO
    private val xtream = XtreamClient(okHttp, json, ioDispatcher)
    private val plex = PlexClient(okHttp, json, ioDispatcher)
    private val mediaBrowser = MediaBrowserClient(okHttp, json, ioDispatcher)
    private val stremio = StremioClient(okHttp, json, ioDispatcher)
    private val http = HttpStreams(okHttp)

    /**
     * Kotlin runs these initialisers top to bottom, so each repository may only take dependencies
     * declared above it. Moving a line below its first user would hand that user an uninitialised
     * value.
     */
    val sources = SourceRepository(database.sourceDao())
    val sourceSecrets = SourceSecrets(sources, secureStorage)
    private val sessions = SourceSessions(secureStorage, mediaBrowser)
    val profiles =
        ProfileRepository(
            database.profileDao(),
            database.favoriteDao(),
            preferences,
            parentalControl,
            WidgetUpdater.None,
        )

    // The active profile follows the preferences; no source is selected (null id), so reads
    // span all sources.
    private val activeProfile =
        object : ActiveProfileIdSource {
            // Tracks the profile id stored in preferences, so a profile switch reaches
            // LiveRepository without rewiring.
            override val activeProfileId = preferences.activeProfileId
        }
    private val allSources =
        object : ActiveSourceIdSource {
            override val activeSourceId = flowOf<Long?>(null)
            override val currentSourceId: Long? = null
        }
    val live =
        LiveRepository(
            database.categoryDao(),
            database.channelDao(),
            database.epgDao(),
            database.favoriteDao(),
            activeProfile,
            allSources,
            WidgetUpdater.None,
        )
    /**
     * VOD and search use the same null source filter as live, so their reads also cover every
     * source.
     */
    val vod = VodRepository(database.vodDao(), database.watchProgressDao(), allSources)
    val search = SearchRepository(database.searchDao(), allSources)

    /**
     * The playlist and EPG importers are built inline and write into the same database instance
     * that the sync repository receives.
     */
    val sync =
        SourceSyncRepository(
            FileLocalContentOpener,
            database,
            sources,
            preferences,
            secureStorage,
            sessions,
            http,
            PlaylistImporter(database, M3uParser()),
            EpgImporter(
                database,
                XmltvParser(),
                SportEventClassifier(),
            ),
            xtream,
            plex,
            mediaBrowser,
            stremio,
            clock,
        )

    /**
     * The Trakt base URL is fixed here, and this one client is shared by the Trakt repository and
     * the scrobbler.
     */
    private val traktClient = TraktClient(okHttp, json, ioDispatcher, clock, "https://api.trakt.tv/")
    val trakt = TraktRepository(secureStorage, traktClient, clock)
    val traktScrobbler = TraktScrobbler(secureStorage, traktClient, database.vodDao(), clock)
    /**
     * Tests connections with the raw clients and HttpStreams only, without touching the database
     * or stored secrets.
     */
    val connectionTester = SourceConnectionTester(xtream, plex, mediaBrowser, stremio, http)
    /**
     * StreamUrlResolver is built inline and shares the source repository, secure storage and
     * sessions with the resolver that wraps it.
     */
    val contentResolver =
        SourceContentResolver(
            sources,
            database.vodDao(),
            sessions,
            xtream,
            plex,
            mediaBrowser,
            stremio,
            StreamUrlResolver(sources, secureStorage, sessions),
            secureStorage,
        )

    /**
     * Closes the database that was opened during construction.
     */
    fun close() {
        database.close()
    }
}
