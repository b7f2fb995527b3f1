package com.elredex.core.data.sync

import com.elredex.core.common.time.Clock
import com.elredex.core.data.R
import com.elredex.core.data.source.SourceSecrets
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.repository.ActiveProfileIdSource
import com.elredex.core.database.repository.ActiveSourceIdSource
import com.elredex.core.database.repository.LiveRepository
import com.elredex.core.database.repository.SearchRepository
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.database.repository.VodRepository
import com.elredex.core.datastore.DesktopDataStores
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.model.WidgetUpdater
import com.elredex.core.network.di.HttpClientFactory
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.parsers.m3u.M3uParser
import com.elredex.core.parsers.xmltv.SportEventClassifier
import com.elredex.core.parsers.xmltv.XmltvParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SourceSyncRepositoryTest {
    @TempDir
    lateinit var dir: File

    private val db by lazy { C0reDatabase.open(File(dir, "c0re.db")) }
    private val stores by lazy { DesktopDataStores(dir) }
    private val secure by lazy { SecureStorage(stores.secure) }
    private val sources by lazy { SourceRepository(db.sourceDao()) }
    private val okHttp = HttpClientFactory.create()
    private val json = C0reNetworkJson.default
    private val xtream = XtreamClient(okHttp, json, Dispatchers.IO)
    private val plex = PlexClient(okHttp, json, Dispatchers.IO)
    private val mediaBrowser = MediaBrowserClient(okHttp, json, Dispatchers.IO)
    private val stremio = StremioClient(okHttp, json, Dispatchers.IO)
    private val sessions by lazy { SourceSessions(secure, mediaBrowser) }
    private val now = Instant.parse("2026-01-01T09:00:00Z").toEpochMilli()
    private val sync by lazy {
        SourceSyncRepository(
            localContentOpener = FileLocalContentOpener, database = db, sources = sources,
            preferences = UserPreferencesRepository(stores.preferences), secrets = secure, sessions = sessions,
            streams = HttpStreams(okHttp), playlistImporter = PlaylistImporter(db, M3uParser()),
            epgImporter = EpgImporter(db, XmltvParser(), SportEventClassifier()),
            xtream = xtream, plex = plex, mediaBrowser = mediaBrowser, stremio = stremio, clock = Clock { now },
        )
    }
    private val live by lazy {
        LiveRepository(
            db.categoryDao(), db.channelDao(), db.epgDao(), db.favoriteDao(),
            object : ActiveProfileIdSource { override val activeProfileId = flowOf(1L) },
            object : ActiveSourceIdSource { override val activeSourceId = flowOf(0L) },
            WidgetUpdater.None,
        )
    }
    private var server: HttpServer? = null

    @AfterEach
    fun close() {
        server?.stop(0)
        db.close()
    }

    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }.toURI().toString()

    private suspend fun addSource(config: SourceConfig) = SourceSecrets(sources, secure).add(config)

    @Test
    fun localPlaylistFillsChannelsAndKeepsAHiddenCategoryHiddenAfterResyncAndOffTheRecentShelf() = runBlocking {
        val url = file(
            "list.m3u",
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="news.de" group-title="News",News One
            http://127.0.0.1/news.ts
            #EXTINF:-1 group-title="Sport",Sport One
            http://127.0.0.1/sport.ts
            #EXTINF:-1 group-title="Filme",C0re Testfilm (2026)
            http://127.0.0.1/testfilm.mkv
            """.trimIndent(),
        )
        val id = addSource(SourceConfig(name = "Local", type = SourceType.M3U, url = url))
        assertTrue(sync.sync(id))
        assertEquals(SyncStatus.Finished(id, SyncReport(2, 1, 0, 0)), sync.status.value)
        assertEquals(now, sources.get(id)!!.lastSyncedAt)
        val sport = live.categories(ContentKind.LIVE).first().single { it.name == "Sport" }
        live.setCategoryHidden(sport.id, true)

        assertTrue(sync.sync(id))
        assertEquals(listOf("News"), live.categories(ContentKind.LIVE).first().map { it.name })
        assertEquals(listOf("News One"), live.visibleChannels().first().map { it.name })
        val vod = VodRepository(db.vodDao(), db.watchProgressDao(), object : ActiveSourceIdSource {
            override val activeSourceId = flowOf(0L)
        })
        val movie = vod.recentlyAdded(ContentKind.MOVIE, 10).first().single()
        assertEquals("http://127.0.0.1/testfilm.mkv", movie.streamUrl)
        assertEquals(2026, movie.year)
        // Its hidden category takes it off the recently added shelves too.
        live.setCategoryHidden(movie.categoryId!!, true)
        assertEquals(emptyList<Any>(), vod.recentlyAdded(ContentKind.MOVIE, 10).first())
    }

    @Test
    fun guideTimesFollowTheirZoneAndTheSourceAndGlobalOffsets() = runBlocking {
        UserPreferencesRepository(stores.preferences).updatePlayer { it.copy(epgGlobalOffsetMinutes = 30) }
        val playlist = file("tv.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"news.de\",News\nhttp://127.0.0.1/news.ts\n")
        val guide = file(
            "guide.xml",
            """<tv><programme start="20260101120000 +0200" stop="20260101130000 +0200" channel="news.de">
               <title>Midday</title><desc>Headlines</desc></programme>
               <programme start="20251201120000 +0000" channel="news.de"><title>Too old</title></programme></tv>""",
        )
        val id = addSource(SourceConfig(name = "TV", type = SourceType.M3U, url = playlist, epgUrl = guide, epgOffsetMinutes = 30))
        assertTrue(sync.sync(id))
        val channel = live.visibleChannels().first().single()
        val program = live.epg(channel.streamId, 10).first().single()
        assertEquals("Midday", program.title)
        assertEquals(Instant.parse("2026-01-01T11:00:00Z").toEpochMilli(), program.startMs)
        assertEquals(Instant.parse("2026-01-01T12:00:00Z").toEpochMilli(), program.endMs)
    }

    @Test
    fun twoSourcesWithTheSameGuideIdsShowEachProgrammeOnce() = runBlocking {
        val playlist = file("tv.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"sport.de\",Sport\nhttp://127.0.0.1/sport.ts\n")
        val guide = file(
            "guide.xml",
            """<tv><programme start="20260101090000 +0000" stop="20260101110000 +0000" channel="sport.de">
               <title>Red vs Blue</title></programme></tv>""",
        )
        for (name in listOf("Playlist", "Panel")) {
            assertTrue(sync.sync(addSource(SourceConfig(name = name, type = SourceType.M3U, url = playlist, epgUrl = guide))))
        }
        assertEquals(1, live.upcoming("sport.de", now, 10).first().size)
        assertEquals(1, live.sportEvents(now, 60 * 60_000L, 10).first().size)
        val search = SearchRepository(db.searchDao(), object : ActiveSourceIdSource { override val activeSourceId = flowOf(0L) })
        assertEquals(1, search.search("Red", now).programs.size)
    }

    /** A panel on 127.0.0.1 that knows the account anna/pw. */
    private fun xtreamPanel(): String {
        val answers = mapOf(
            null to """{"user_info":{"auth":1,"status":"Active"}}""",
            "get_live_categories" to """[{"category_id":"1","category_name":"News"}]""",
            "get_live_streams" to """[{"stream_id":11,"name":"News 1","category_id":"1","epg_channel_id":"news1"}]""",
            "get_vod_categories" to """[{"category_id":"2","category_name":"Films"}]""",
            "get_vod_streams" to """[{"stream_id":"21","name":"Film","category_id":"2","container_extension":"mkv"}]""",
            "get_series_categories" to "[]",
            "get_series" to """[{"series_id":31,"name":"Show"}]""",
        )
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val query = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
                val body = when {
                    query["username"] != "anna" || query["password"] != "pw" -> """{"user_info":{"auth":0}}"""
                    ex.requestURI.path == "/xmltv.php" -> "<tv/>"
                    else -> answers[query["action"]] ?: "[]"
                }.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}"
    }

    @Test
    fun xtreamSyncFinishesWithItsCountsAndPlaysWithTheStoredLogin() = runBlocking {
        val base = xtreamPanel()
        val id = addSource(SourceConfig(name = "Panel", type = SourceType.XTREAM, url = base, username = "anna", password = "pw"))
        assertTrue(sync.sync(id))
        assertEquals(SyncStatus.Finished(id, SyncReport(1, 1, 1, 0)), sync.status.value)

        val resolver = SourceContentResolver(
            sources = sources, vodItems = db.vodDao(), sessions = sessions, xtream = xtream, plex = plex,
            mediaBrowser = mediaBrowser, stremio = stremio, resolver = StreamUrlResolver(sources, secure, sessions),
            secureStorage = secure,
        )
        val channel = live.visibleChannels().first().single()
        assertEquals("$base/live/anna/pw/11.ts", resolver.resolvePlayback(id, channel.streamUrl)!!.url)
        // What is stored carries no credentials.
        assertTrue("pw" !in channel.streamUrl)
        // Another panel numbers its streams alike; its channel 11 is another stream, with a guide of its own.
        val other = addSource(SourceConfig(name = "Other", type = SourceType.XTREAM, url = base.replace("127.0.0.1", "localhost"), username = "anna", password = "pw"))
        assertTrue(sync.sync(other))
        assertEquals(2, live.visibleChannels().first().map { it.streamId }.distinct().size)
    }

    @Test
    fun failingSourcesReportWhy() = runBlocking {
        val base = xtreamPanel()
        val refused = addSource(SourceConfig(name = "Bad", type = SourceType.XTREAM, url = base, username = "anna", password = "wrong"))
        assertEquals(false, sync.sync(refused))
        val auth = sync.status.value as SyncStatus.Failed
        assertEquals(SyncErrorKind.AUTH to R.string.sync_error_auth, auth.kind to auth.kind.messageRes())

        server!!.stop(0)
        val unreachable = addSource(SourceConfig(name = "Gone", type = SourceType.M3U, url = "$base/list.m3u"))
        assertEquals(false, sync.sync(unreachable))
        val network = sync.status.value as SyncStatus.Failed
        assertEquals(SyncStatus.Failed(unreachable, SyncErrorKind.NETWORK, network.detail), network)
        assertEquals(R.string.sync_error_network, network.kind.messageRes())
    }

    /** A loopback server answering each request with [answer]'s body (404 when null); kept in [server]. */
    private fun serve(answer: (com.sun.net.httpserver.HttpExchange) -> String?): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = answer(ex)?.toByteArray()
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                ex.responseBody.use { out -> body?.let(out::write) }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}"
    }

    @Test
    fun plexSyncReadsTheMovieAndShowLibrariesWithTheToken() = runBlocking {
        val base = serve { ex ->
            val c = when (ex.requestURI.path.takeIf { ex.requestHeaders.getFirst("X-Plex-Token") == "tok" }) {
                "/identity" -> """"machineIdentifier":"m1""""
                "/library/sections" -> """"Directory":[{"key":"1","title":"Films","type":"movie"},{"key":"2","title":"Shows","type":"show"},{"key":"3","title":"Music","type":"artist"}]"""
                "/library/sections/1/all" -> """"Metadata":[{"ratingKey":"10","type":"movie","title":"Film","Media":[{"Part":[{"key":"/library/parts/10/f.mkv"}]}]}]"""
                "/library/sections/2/all" -> """"Metadata":[{"ratingKey":"20","type":"show","title":"Show"}]"""
                else -> null
            }
            c?.let { """{"MediaContainer":{$it}}""" }
        }
        val id = addSource(SourceConfig(name = "Plex", type = SourceType.PLEX, url = base, password = "tok"))
        assertTrue(sync.sync(id))
        assertEquals(SyncStatus.Finished(id, SyncReport(0, 1, 1, 0)), sync.status.value)
    }

    @Test
    fun jellyfinSyncLogsInAndReadsMoviesAndSeries() = runBlocking {
        val base = serve { ex ->
            val q = ex.requestURI.query.orEmpty()
            when {
                ex.requestURI.path == "/Users/AuthenticateByName" ->
                    """{"AccessToken":"at","User":{"Id":"u1"}}""".takeIf { ex.requestBody.readBytes().decodeToString() == """{"Username":"anna","Pw":"pw"}""" }
                ex.requestURI.path != "/Users/u1/Items" || ex.requestHeaders.getFirst("X-Emby-Token") != "at" -> null
                "IncludeItemTypes=Movie" in q -> """{"Items":[{"Id":"m1","Type":"Movie","Name":"Film","Container":"mkv"},{"Id":"m2","Type":"Movie","Name":"Two"}]}"""
                "IncludeItemTypes=Series" in q -> """{"Items":[{"Id":"s1","Type":"Series","Name":"Show"}]}"""
                else -> null
            }
        }
        val id = addSource(SourceConfig(name = "Jelly", type = SourceType.JELLYFIN, url = base, username = "anna", password = "pw"))
        assertTrue(sync.sync(id))
        assertEquals(SyncStatus.Finished(id, SyncReport(0, 2, 1, 0)), sync.status.value)
    }

    @Test
    fun stremioSyncPagesThroughTheAddonsCatalogs() = runBlocking {
        val base = serve { ex ->
            when (ex.requestURI.path) {
                "/manifest.json" -> """{"id":"a","name":"Addon","resources":["catalog"],"catalogs":[{"type":"movie","id":"top","name":"Top"},{"type":"series","id":"top","name":"Top"}]}"""
                "/catalog/movie/top.json" -> """{"metas":[{"id":"tt1","type":"movie","name":"Film"},{"id":"tt2","type":"movie","name":"Two"}]}"""
                "/catalog/movie/top/skip=2.json" -> """{"metas":[{"id":"tt3","type":"movie","name":"Three"}]}"""
                "/catalog/series/top.json" -> """{"metas":[{"id":"tt4","type":"series","name":"Show"}]}"""
                "/catalog/movie/top/skip=3.json", "/catalog/series/top/skip=1.json" -> """{"metas":[]}"""
                else -> null
            }
        }
        val id = addSource(SourceConfig(name = "Addon", type = SourceType.STREMIO, url = "$base/manifest.json"))
        assertTrue(sync.sync(id))
        assertEquals(SyncStatus.Finished(id, SyncReport(0, 3, 1, 0)), sync.status.value)
    }
}
