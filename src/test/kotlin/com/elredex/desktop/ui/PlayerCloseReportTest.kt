package com.elredex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.model.ContentKind
import com.elredex.core.model.ProgressType
import com.elredex.core.model.WatchProgress
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.RenderMode
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class PlayerCloseReportTest {
    @TempDir lateinit var dir: File

    /** Closing the player saves the watch progress and sends a Trakt scrobble stop for the movie. */
    @Test
    fun closingThePlayerSavesProgressAndScrobbles() {
        val bodies = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        server.createContext("/") { bodies += it.requestURI.path + " " + it.requestBody.readBytes().decodeToString(); it.sendResponseHeaders(201, -1); it.close() }
        System.setProperty("c0re.traktApi", "http://127.0.0.1:${server.address.port}/")
        val state = appState(dir, PlaybackController(runCatching { LibMpv.load() }), DesktopSettings(File(dir, "d.properties")).apply { renderMode = RenderMode.Software })
        val graph = state.graph
        try {
            val movie = runBlocking {
                syncPlaylist(graph, dir, "#EXTM3U\n#EXTINF:-1 group-title=\"Action\",Gamma Film (2024)\nhttp://127.0.0.1:9/g.mkv\n")
                graph.secureStorage.run { setTraktClient("cid", "secret"); setTraktAccessToken("tok") }
                graph.vod.recentlyAdded(ContentKind.MOVIE, 10).first().single()
            }
            val key = WatchProgress.keyFor(ProgressType.MOVIE, movie.id)
            val url = "av://lavfi:testsrc=duration=20"
            runComposeUiTest {
                showAppUi(state, Texts(false))
                state.playing = PlaybackRequest(url, movie.title, isLive = false, progress = ProgressTarget(key, ProgressType.MOVIE, movie.id, null, url))
                waitUntil(timeoutMillis = 15_000) { state.playbackController.player?.state?.value?.let { it.loaded && it.positionSec > 0.5 } == true }
                state.closePlayer()
            }
            val body = bodies.poll(10, TimeUnit.SECONDS) ?: error("no scrobble")
            assertTrue(body.startsWith("/scrobble/stop {\"movie\":{\"title\":\"Gamma Film\",\"year\":2024") && ",\"progress\":0" !in body, body)
            val saved = runBlocking { graph.database.watchProgressDao().get(graph.preferences.activeProfileId.first(), key) }
            assertTrue(saved!!.durationMs in 19_000L..20_000L && saved.positionMs > 500 && !saved.completed, "$saved")
        } finally {
            state.playbackController.releaseBlocking()
            graph.close()
            System.clearProperty("c0re.traktApi")
            server.stop(0)
        }
    }
}
