/*
 * Renders each browse screen alone inside DesktopTheme, over an AppGraph that is synced before
 * each test from a local M3U playlist and an XMLTV guide written to the temp folder. A loopback
 * server answers every path with the same image and records the paths requested, so a test can
 * check that a logo was fetched. The stream URLs point at loopback port 9, and screens report
 * plays and opens only through callbacks that the tests capture in local variables. After each
 * test the server is stopped and the graph closed.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.Episode
import com.elredex.core.model.SearchResultType
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.model.VodItem
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopSync
import com.elredex.desktop.ui.shell.DesktopTheme
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Browse screens on a graph synced from a local playlist and guide; images come from a loopback server. */
@OptIn(ExperimentalTestApi::class)
class BrowseScreensTest {
    @TempDir lateinit var dir: File
    /**
     * Assigned in sync, so each test gets a graph over its own temp folder.
     */
    private lateinit var graph: AppGraph
    /**
     * JUnit creates a new instance per test by default, so each test has its own server, started
     * once in sync.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Written on the server's handler threads and read by the test thread, so every access is
     * synchronized on the list.
     */
    private val imageHits = mutableListOf<String>()
    /**
     * Texts with de set to false. The assertions look labels up through this same instance, so
     * they match whatever the screens show.
     */
    private val texts = Texts(de = false)

    @BeforeEach
    fun sync() = runBlocking {
        // A 1x1 PNG for every logo and poster.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        // Every path gets status 200 and the same image, and its path is logged before the
        // response is written.
        server.createContext("/") { ex -> synchronized(imageHits) { imageHits += ex.requestURI.path }; ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } }
        server.start()
        val img = "http://127.0.0.1:${server.address.port}"
        // Rounding down to the half hour makes Now Show cover the current time and Later Show the
        // next half hour. For example, at 10:47:12 UTC the slot is 10:30:00, so Now Show runs
        // 10:30–11:00 and Later Show 11:00–11:30.
        val slot = Instant.now().epochSecond / 1800 * 1800
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        // XMLTV times use yyyyMMddHHmmss followed by a zone offset. Formatting in UTC writes the
        // offset as +0000.
        fun prog(from: Long, title: String) = """<programme start="${fmt.format(Instant.ofEpochSecond(slot + from))}" stop="${fmt.format(Instant.ofEpochSecond(slot + from + 1800))}" channel="one"><title>$title</title></programme>"""
        File(dir, "g.xml").writeText("<tv>${prog(0, "Now Show")}${prog(1800, "Later Show")}</tv>")
        // Only Alpha TV has the tvg-id one, which matches the guide's channel, so it alone gets
        // programmes. The tests expect the title with (2024) to become a movie and the SxxEyy
        // titles to become one series, listed here with E02 before E01.
        File(dir, "p.m3u").writeText(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="one" tvg-logo="$img/logo.png" group-title="News",Alpha TV
            http://127.0.0.1:9/a.ts
            #EXTINF:-1 group-title="Sports",Beta TV
            http://127.0.0.1:9/b.ts
            #EXTINF:-1 tvg-logo="$img/poster.png" group-title="Action",Gamma Film (2024)
            http://127.0.0.1:9/g.mkv
            #EXTINF:-1 group-title="Drama",Delta Saga S01E02
            http://127.0.0.1:9/d12.mp4
            #EXTINF:-1 group-title="Drama",Delta Saga S01E01
            http://127.0.0.1:9/d1.mp4
            #EXTINF:-1 group-title="Drama",Delta Saga S02E01
            http://127.0.0.1:9/d2.mp4
            """.trimIndent(),
        )
        graph = AppGraph(dir)
        val id = graph.sourceSecrets.add(
            SourceConfig(name = "Local", type = SourceType.M3U, url = File(dir, "p.m3u").toURI().toString(), epgUrl = File(dir, "g.xml").toURI().toString()),
        )
        // sync returns a Boolean, and check aborts the setup if the sync did not succeed.
        check(graph.sync.sync(id))
    }

    @AfterEach
    fun close() {
        server.stop(0)
        graph.close()
    }

    /** Renames a category as Settings › Manage categories does. */
    private fun rename(kind: ContentKind, name: String, to: String) = runBlocking {
        // Finds the category by its current name among those of the given kind. single fails if
        // the name is missing or appears twice.
        graph.live.renameCategory(graph.live.categories(kind).first().single { it.name == name }.id, to)
    }

    /**
     * With gone false, waits until the text appears as a substring; with gone true, waits until it
     * is absent. Either way the wait fails after five seconds.
     */
    private fun ComposeUiTest.await(text: String, gone: Boolean = false) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone }

    /** Category, filter, favourite toggle, the favourites list, Play, and the logo fetched. */
    @Test
    fun liveScreenFiltersTogglesAFavouriteAndPlays() = runComposeUiTest {
        var played: Channel? = null
        // Renaming before the screen is shown checks that the screen lists the stored category
        // name rather than the playlist's group-title.
        rename(ContentKind.LIVE, "Sports", "Games")
        setContent { DesktopTheme(graph) { LiveScreen(graph, texts, onPlay = { played = it }, onMultiView = {}) } }
        await("Alpha TV")
        await("Games")
        onNodeWithText("Games").performClick()
        // Choosing Games filters the list to that category, so Alpha TV, which is in News,
        // disappears.
        await("Alpha TV", gone = true)
        await("Beta TV")
        onNodeWithText(texts.allChannels).performClick()
        await("Alpha TV")
        // The only text field on the screen is the filter; alp keeps Alpha TV and removes Beta TV.
        onNode(hasSetTextAction()).performTextInput("alp")
        onNodeWithText("Beta TV").assertDoesNotExist()
        // onFirst is used because more than one node may carry the channel name.
        onAllNodesWithText("Alpha TV").onFirst().performClick()
        await(texts.addFavorite)
        onNodeWithText(texts.addFavorite).performClick()
        // Polls the first value of the favourites flow until it holds exactly Alpha TV.
        waitUntil(timeoutMillis = 5_000) { runBlocking { graph.live.favorites().first() }.map { it.name } == listOf("Alpha TV") }
        onNodeWithText("★ ${texts.favorites}").performClick()
        await(texts.play)
        onNodeWithText(texts.play).performClick()
        assertEquals("Alpha TV", played?.name)
        // Logos load in the background, so the fetch of /logo.png is awaited after the clicks.
        waitUntil(timeoutMillis = 10_000) { synchronized(imageHits) { "/logo.png" in imageHits } }
    }

    /**
     * With a second source carrying the same streams, the grid shows both sources' rows, each with its
     * programmes once; a programme opens its dialog, which sets a reminder that a sync keeps, then cancels it.
     */
    @Test
    fun guideProgrammeSetsAndCancelsAReminder() = runComposeUiTest {
        // A second source with the same playlist: its channels carry the same stream ids.
        check(runBlocking { graph.sync.sync(graph.sourceSecrets.add(graph.sources.sources().first().single().copy(id = 0, name = "Copy"))) })
        // shown lets the test remove the grid and compose it again without a second setContent.
        var shown by mutableStateOf(true)
        setContent { DesktopTheme(graph) { if (shown) EpgGridScreen(graph, texts, onPlay = {}) } }
        await("Later Show")
        // Each source has its own Alpha TV row, and each row shows Later Show once.
        onAllNodesWithText("Alpha TV").assertCountEquals(2)
        onAllNodesWithText("Later Show").assertCountEquals(2)
        onAllNodesWithText("Later Show").onFirst().performClick()
        await(texts.reminderSet)
        onNodeWithText(texts.reminderSet).performClick()
        waitUntil(timeoutMillis = 5_000) { runBlocking { graph.reminders.programIdsWithReminder().first() }.size == 1 }
        // The guide opened again after a sync still shows the reminder as set.
        shown = false
        // waitForIdle lets the grid leave composition before the sources are synced again.
        waitForIdle()
        // Every source, including the copy, is synced again, and the reminder must survive this.
        runBlocking { graph.sources.sources().first().forEach { check(graph.sync.sync(it.id)) } }
        shown = true
        await("Later Show")
        // The programme is found again by its title, and its dialog now offers removal instead of
        // setting a reminder.
        onAllNodesWithText("Later Show").onFirst().performClick()
        await(texts.reminderRemove)
        onNodeWithText(texts.reminderRemove).performClick()
        waitUntil(timeoutMillis = 5_000) { runBlocking { graph.reminders.programIdsWithReminder().first() }.isEmpty() }
    }

    /** A reminder on a programme that has started by the time it is set is refused with a forced notice. */
    @Test
    fun guideReminderOnAStartedProgrammeGivesANotice() = runComposeUiTest {
        // Whole seconds are used because XMLTV times have second precision. For example, a current
        // time of 1 000 400 ms gives (1000 + 8) × 1000 = 1 008 000 ms, so the programme is still
        // upcoming while the grid loads and starts during the wait below.
        val start = (System.currentTimeMillis() / 1000 + 8) * 1000
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        File(dir, "g.xml").writeText(
            "<tv><programme start=\"${fmt.format(Instant.ofEpochMilli(start))}\" stop=\"${fmt.format(Instant.ofEpochMilli(start + 1_800_000))}\" channel=\"one\"><title>Soon Show</title></programme></tv>",
        )
        // The guide now holds only Soon Show, and the source is synced again so the graph picks it
        // up.
        runBlocking { check(graph.sync.sync(graph.sources.sources().first().single().id)) }
        val notices = mutableListOf<String>()
        // Collecting starts on the graph's scope before the click, so a notice sent on the
        // fallback flow is not missed. The collector is cancelled at the end.
        val collector = graph.scope.launch { graph.notifications.fallback.collect { synchronized(notices) { notices += it } } }
        setContent { DesktopTheme(graph) { EpgGridScreen(graph, texts, onPlay = {}) } }
        await("Soon Show")
        // The grid read its clock before the start, so its dialog still offers the reminder.
        waitUntil(timeoutMillis = 15_000) { System.currentTimeMillis() > start }
        onNodeWithText("Soon Show").performClick()
        await(texts.reminderSet)
        onNodeWithText(texts.reminderSet).performClick()
        // Headless there is no tray, so the notice takes the in-app fallback.
        waitUntil(timeoutMillis = 5_000) { synchronized(notices) { notices.any { texts.reminderAlreadyStarted in it } } }
        // The refused reminder must leave nothing stored.
        assertEquals(emptySet<Long>(), runBlocking { graph.reminders.programIdsWithReminder().first() })
        collector.cancel()
    }

    /** Home, the movie grid with its filter, and search all lead to the movie. */
    @Test
    fun homeVodGridAndSearchOpenTheMovie() = runComposeUiTest {
        // page decides which screen is composed: 0 is home, 1 is the movie grid, and any other
        // value is search.
        var page by mutableStateOf(0)
        var opened: VodItem? = null
        var found: SearchResultType? = null
        setContent {
            DesktopTheme(graph) {
                when (page) {
                    0 -> HomeScreen(graph, texts, onPlayChannel = {}, onResume = {}, onOpenVod = { opened = it }, onAddSource = {})
                    1 -> VodScreen(graph, texts, ContentKind.MOVIE, onOpen = { opened = it })
                    else -> SearchScreen(graph, texts, onResult = { found = it.type })
                }
            }
        }
        await("Gamma Film")
        onNodeWithText("Gamma Film", substring = true).performClick()
        // The year 2024 comes from the (2024) in the playlist title.
        assertEquals(2024, opened?.year)
        page = 1
        opened = null
        // The category is renamed after home has been shown, and the movie grid must list the new
        // name.
        rename(ContentKind.MOVIE, "Action", "Thrillers")
        await("Thrillers")
        onNodeWithText("Thrillers").performClick()
        await("Gamma Film")
        onNodeWithText("Gamma Film", substring = true).performClick()
        assertEquals(2024, opened?.year)
        // zz matches no title, so the filtered grid no longer shows the movie.
        onNode(hasSetTextAction()).performTextInput("zz")
        onNodeWithText("Gamma Film", substring = true).assertDoesNotExist()
        page = 2
        // The search screen is newly composed, so the test waits for its text field before typing.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction()).performTextInput("Gamma")
        await("Gamma Film")
        onNodeWithText("Gamma Film", substring = true).performClick()
        // The result is reported with the type MOVIE, not as a channel or series.
        assertEquals(SearchResultType.MOVIE, found)
    }

    /** Saved progress offers Resume, both resume paths start there, episodes play by season in their order. */
    @Test
    fun detailResumesTheMovieAndPlaysAnEpisode() = runComposeUiTest {
        // The resume helpers and ProgressPlaybackLambda need an AppState. Its controller carries a
        // failed mpv load, so nothing actually plays.
        val state = AppState(graph, DesktopSync(graph.scope, graph.sources, graph.sync), DesktopSettings(File(dir, "d.properties")), PlaybackController(Result.failure(IllegalStateException())))
        // Gamma Film is the only movie, so single finds it.
        val movie = runBlocking { graph.vod.recentlyAdded(ContentKind.MOVIE, 10).first().single() }
        // Saves 31 000 ms watched out of 120 000 ms, which the detail shows as Resume (0:31).
        runBlocking { saveWatchProgress(state, state.resumeMovieRequest(movie, false)!!, 31_000, 120_000) }
        var item by mutableStateOf(movie)
        var resumed: Boolean? = null
        var episode: Episode? = null
        setContent { DesktopTheme(graph) { VodDetail(item, graph, texts, onBack = {}, onPlayMovie = { resumed = it }, onPlayEpisode = { e, _ -> episode = e }) } }
        await("${texts.resume} (0:31)")
        onNodeWithText("${texts.resume} (0:31)").performClick()
        assertEquals(true, resumed)
        // With its flag true, the request starts at the saved 31 000 ms.
        assertEquals(31_000L, runBlocking { state.resumeMovieRequest(movie, true) }?.startPositionMs)
        // Home's "Continue watching" card resumes through ProgressPlaybackLambda.
        val progress = runBlocking { graph.vod.continueWatching(1, 20).first().single() }
        // The lambda is built and invoked at once with the runBlocking scope, and its effect shows
        // up in state.playing.
        runBlocking { ProgressPlaybackLambda(progress, state, texts, this, mutableStateOf(null))(this) }
        assertEquals(31_000L, state.playing?.startPositionMs)
        // Switching item to the only series, Delta Saga, makes the same VodDetail show it.
        item = runBlocking { graph.vod.recentlyAdded(ContentKind.SERIES, 10).first().single() }
        await("${texts.season} 2")
        // The playlist lists E02 first; the season shows E1 above E2.
        val top = { title: String -> onNodeWithText(title, substring = true).fetchSemanticsNode().positionInRoot.y }
        // A smaller y means higher on screen, so S01E01 must be placed above S01E02.
        assertTrue(top("S01E01") < top("S01E02"))
        onNodeWithText("${texts.season} 2").performClick()
        await("S02E01")
        onNodeWithText("S02E01", substring = true).performClick()
        // The episode handed to onPlayEpisode is the one from season 2, so the season switch took
        // effect.
        assertEquals(2, episode?.season)
    }
}
