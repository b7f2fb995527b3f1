/*
 * Wires the desktop app's services by hand, building each property in declaration order so every
 * later one can use the earlier ones: database and data stores first, then network clients, then
 * repositories, sync, Trakt and stream resolution. Kotlin runs these initializers top to bottom,
 * so moving a property above one it reads would give it an uninitialized value. A single
 * OkHttpClient, JSON instance, SecureStorage and database are shared across all clients and
 * repositories. The active profile comes from preferences, and the active source is fixed to null.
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
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Handverdrahteter Composition-Root des Desktops. Eine Instanz lebt für den
 * gesamten App-Prozess; [close] schließt beim Beenden die Datenbank.
 */
class AppGraph(val dataDir: File = AppDirs.data) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val clock: Clock = Clock.system

    // --- Persistenz/Speicher ---
    val database: C0reDatabase = C0reDatabase.open(File(dataDir, "c0re.db"))
    /**
     * Both stores come from the same dataDir, and stores.secure backs both SecureStorage and
     * ParentalControl.
     */
    private val stores = DesktopDataStores(dataDir)
    val secureStorage = SecureStorage(stores.secure)
    val preferences = UserPreferencesRepository(stores.preferences)
    /**
     * ParentalControl receives the system clock and DesktopBootClock as separate time inputs.
     */
    val parentalControl = ParentalControl(stores.secure, PinHasher(), clock, DesktopBootClock)

    /**
     * Sitzungsweit: ob die gesperrten Kategorien für diesen App-Start bereits per PIN
     * freigeschaltet wurden. Nicht persistiert — nach einem Neustart ist der Wert
     * wieder `false`.
     */
    val lockedCategoriesUnlocked = MutableStateFlow(false)

    // --- Netzwerk ---
    val okHttp: OkHttpClient = HttpClientFactory.create(debuggable = false)
    /**
     * This JSON configuration is shared by all four media clients and the Trakt client.
     */
    private val json: Json = C0reNetworkJson.Default
    private val io = Dispatchers.IO
    /**
     * The xtream, plex, mediaBrowser and stremio clients share one OkHttpClient, one JSON instance
     * and the IO dispatcher.
     */
    private val xtream = XtreamClient(okHttp, json, io)
    private val plex = PlexClient(okHttp, json, io)
    private val mediaBrowser = MediaBrowserClient(okHttp, json, io)
    private val stremio = StremioClient(okHttp, json, io)
    /**
     * HttpStreams takes only the OkHttpClient, without JSON or a dispatcher.
     */
    private val http = HttpStreams(okHttp)

    // --- Daten-Schicht ---
    val sources = SourceRepository(database.sourceDao())
    val sourceSecrets = SourceSecrets(sources, secureStorage)
    /**
     * This one SourceSessions instance is passed to sync, contentResolver and StreamUrlResolver,
     * so any session they hold is shared among them.
     */
    private val sessions = SourceSessions(secureStorage, mediaBrowser)

    // Das aktive Profil folgt live den UserPreferences; als aktive Quelle gelten
    // alle Quellen gemeinsam.
    val profiles = ProfileRepository(
        profiles = database.profileDao(),
        favorites = database.favoriteDao(),
        preferences = preferences,
        parentalControl = parentalControl,
        widgetUpdater = WidgetUpdater.None,
    )
    /**
     * Passes the preferences flow through unchanged, so LiveRepository sees every profile switch
     * without a restart.
     */
    private val activeProfile = object : ActiveProfileIdSource {
        override val activeProfileId = preferences.activeProfileId
    }
    private val allSources = object : ActiveSourceIdSource {
        // flowOf(null) emits a single null and then completes. The value never changes for the
        // life of the process.
        override val activeSourceId: Flow<Long?> = flowOf(null)
    }

    /**
     * Uses the same favoriteDao as ProfileRepository, so favourites written through either one are
     * stored in the same table.
     */
    val live = LiveRepository(
        categories = database.categoryDao(),
        liveStreams = database.channelDao(),
        epg = database.epgDao(),
        favorites = database.favoriteDao(),
        activeProfile = activeProfile,
        activeSource = allSources,
        widgetUpdater = WidgetUpdater.None,
    )
    /**
     * VodRepository gets only the source adapter and no profile source.
     */
    val vod = VodRepository(
        movies = database.vodDao(),
        progress = database.watchProgressDao(),
        activeSource = allSources,
    )
    val reminders = ReminderRepository(database.reminderDao())
    /**
     * Search uses the same fixed all-sources adapter as the live and VOD repositories.
     */
    val search = SearchRepository(database.searchDao(), allSources)

    // --- Sync: Importer verdrahten ---
    val sync = SourceSyncRepository(
        playlistImporter = PlaylistImporter(database, M3uParser()),
        epgImporter = EpgImporter(database, XmltvParser(), SportEventClassifier()),
        xtream = xtream,
        plex = plex,
        mediaBrowser = mediaBrowser,
        stremio = stremio,
        local = FileLocalContentOpener,
        database = database,
        sources = sources,
        preferences = preferences,
        secureStorage = secureStorage,
        sessions = sessions,
        http = http,
        clock = clock,
    )

    // --- Trakt (Scrobbling) ---
    private val traktClient = TraktClient(okHttp, json, io, clock, "https://api.trakt.tv/")
    /**
     * TraktRepository and TraktScrobbler share one TraktClient and one SecureStorage.
     */
    val trakt = TraktRepository(secureStorage, traktClient, clock)
    /**
     * The scrobbler also reads the VOD DAO.
     */
    val traktScrobbler = TraktScrobbler(secureStorage, traktClient, database.vodDao(), clock)

    // --- Verbindungstest + Stream-Auflösung ---
    val connectionTester = SourceConnectionTester(xtream, plex, mediaBrowser, stremio, http)
    /**
     * StreamUrlResolver is built inline and is reachable only through this resolver. It shares
     * sources, sessions and secureStorage with the rest of the graph.
     */
    val contentResolver = SourceContentResolver(sources, database.vodDao(), sessions, xtream, plex, mediaBrowser, stremio, StreamUrlResolver(sources, secureStorage, sessions), secureStorage)

    /**
     * close only closes the database. It should be called once, when the app exits.
     */
    fun close() {
        database.close()
    }
}
