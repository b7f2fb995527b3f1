/*
 * Builds the desktop app's shared services once, in the order their properties are declared, so
 * each one can only be built from those above it. Storage comes first: the database file and the
 * data stores under dataDir. One OkHttp client then backs the four source clients, the stream
 * helper and Trakt. Read repositories are keyed by the active profile id from the preferences and
 * by a source id that stays at zero. Sync, connection testing and content resolving reuse the same
 * clients, session holder and storage, and close() releases the database.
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
import com.elredex.core.database.repository.ReminderRepository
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
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import okhttp3.OkHttpClient

/**
 * The desktop app's hand-wired dependency graph: a small fixed set of singletons created once
 * in this one constructor. There is no DI framework.
 */
class AppGraph(val dataDir: File = AppDirs.data) {
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling this long-lived scope or its
     * other children, and Default suits CPU-bound work.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * One clock instance is passed to parental control, sync, the Trakt client, the Trakt
     * repository and the scrobbler, so all of them read the same time source.
     */
    val clock: Clock = Clock.system

    // Persistence.
    val database: C0reDatabase = C0reDatabase.open(File(dataDir, "c0re.db"))
    /**
     * Secure storage and parental control both read stores.secure, so secrets and the
     * parental-control state live in the same store.
     */
    private val stores = DesktopDataStores(dataDir)
    val secureStorage: SecureStorage = SecureStorage(stores.secure)
    val preferences: UserPreferencesRepository = UserPreferencesRepository(stores.preferences)
    /**
     * Takes the wall clock and DesktopBootClock as two separate time inputs, alongside the PIN
     * hasher.
     */
    val parentalControl: ParentalControl =
        ParentalControl(stores.secure, PinHasher(), clock, DesktopBootClock)

    /** In-session unlock of locked categories. Session-only — never persisted, starts locked
     * on every app start. */
    val lockedCategoriesUnlocked = MutableStateFlow(false)

    // Network + source plumbing.
    val okHttp: OkHttpClient = HttpClientFactory.create(debug = false)
    private val json = C0reNetworkJson.default
    /**
     * Passed to every network client and to Trakt, so their blocking HTTP work runs on the IO pool
     * rather than on the scope's Default dispatcher.
     */
    private val io = Dispatchers.IO
    /**
     * The four source clients share one OkHttpClient and one JSON configuration, so whatever
     * HttpClientFactory sets up applies to all of them.
     */
    private val xtream = XtreamClient(okHttp, json, io)
    private val plex = PlexClient(okHttp, json, io)
    private val mediaBrowser = MediaBrowserClient(okHttp, json, io)
    private val stremio = StremioClient(okHttp, json, io)
    /**
     * Wraps the same client; the sync repository and the connection tester both use this instance.
     */
    private val http = HttpStreams(okHttp)

    val sources = SourceRepository(database.sourceDao())
    /**
     * Built from the same source repository and secure storage that the sync repository and the
     * resolvers receive.
     */
    val sourceSecrets = SourceSecrets(sources, secureStorage)
    /**
     * A single instance is handed to the sync repository, the content resolver and the stream URL
     * resolver, so all three share one session holder.
     */
    private val sessions = SourceSessions(secureStorage, mediaBrowser)

    // Profiles are repository-backed; the widget updater is a no-op on desktop.
    val profiles = ProfileRepository(
        dao = database.profileDao(),
        favoriteDao = database.favoriteDao(),
        prefs = preferences,
        parentalControl = parentalControl,
        widgetUpdater = WidgetUpdater.None,
    )

    /** The active profile keys every per-profile query; its id comes from the preferences. */
    private val activeProfile = object : ActiveProfileIdSource {
        // Forwards the preferences flow as is, so per-profile queries follow whatever profile id
        // the preferences emit.
        override val activeProfileId: Flow<Long> = preferences.activeProfileId
    }

    /** Read repositories follow all sources; 0 = all sources. */
    private val allSources = object : ActiveSourceIdSource {
        // flowOf emits the single value 0 and then completes, so live, VOD and search queries
        // always span every source.
        override val activeSourceId: Flow<Long> = flowOf(0L)
    }

    /**
     * The only repository here that receives both the profile id source and the source id source.
     */
    val live = LiveRepository(
        categories = database.categoryDao(),
        channels = database.channelDao(),
        epg = database.epgDao(),
        favorites = database.favoriteDao(),
        activeProfile = activeProfile,
        sources = allSources,
        widgetUpdater = WidgetUpdater.None,
    )
    /**
     * Receives the source id source only, with no profile id source.
     */
    val vod = VodRepository(
        vod = database.vodDao(),
        progress = database.watchProgressDao(),
        sources = allSources,
    )
    val reminders = ReminderRepository(database.reminderDao())
    /** Notices to the user (tray message or in-app); reminders share its tray icon. */
    val notifications = DesktopNotifications(preferences)
    val search = SearchRepository(
        search = database.searchDao(),
        sources = allSources,
    )

    /**
     * Gets every source client, plus playlist and XMLTV importers that each wrap a new parser and
     * write into the same database instance.
     */
    val sync = SourceSyncRepository(
        localContentOpener = FileLocalContentOpener,
        database = database,
        sources = sources,
        preferences = preferences,
        secrets = secureStorage,
        sessions = sessions,
        streams = http,
        playlistImporter = PlaylistImporter(database, M3uParser()),
        epgImporter = EpgImporter(
            database, XmltvParser(),
            SportEventClassifier(),
        ),
        xtream = xtream,
        plex = plex,
        mediaBrowser = mediaBrowser,
        stremio = stremio,
        clock = clock,
    )

    // Trakt — uses the real API base.
    private val traktClient = TraktClient(
        okHttp = okHttp,
        json = json,
        ioDispatcher = io,
        clock = clock,
        baseUrl = System.getProperty("c0re.traktApi") ?: "https://api.trakt.tv/",
    )
    /**
     * Shares one TraktClient with the scrobbler; its base URL is the JVM property c0re.traktApi
     * when set, and otherwise the public Trakt API.
     */
    val trakt = TraktRepository(secureStorage, traktClient, clock)
    /**
     * Unlike the repository, it also reads the VOD DAO.
     */
    val traktScrobbler = TraktScrobbler(secureStorage, traktClient, database.vodDao(), clock)

    // Import flow collaborators.
    val connectionTester = SourceConnectionTester(xtream, plex, mediaBrowser, stremio, http)
    // Resolves stored content into playable stream URLs.
    val contentResolver = SourceContentResolver(
        sources = sources,
        vodItems = database.vodDao(),
        sessions = sessions,
        xtream = xtream,
        plex = plex,
        mediaBrowser = mediaBrowser,
        stremio = stremio,
        resolver = StreamUrlResolver(sources, secureStorage, sessions),
        secureStorage = secureStorage,
        preferences = preferences,
    )

    /**
     * The database opened in the constructor is the only resource this method releases.
     */
    fun close() {
        database.close()
    }
}
