package com.elredex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.model.DownloadState
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DownloadManager
import com.elredex.desktop.app.LiveRecorder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class DownloadsScreenTest {
    @TempDir lateinit var dir: File

    // A finished download (from the persisted index) and a recording are listed; play
    // hands their files on, delete removes the files from disk and the rows from the screen.
    @Test
    fun `downloads screen plays and deletes`() {
        val downloads = File(dir, "downloads").apply { mkdirs() }
        File(downloads, "film.mp4").writeBytes(ByteArray(2 shl 20))
        File(downloads, "index.properties").writeText(
            "0.id=d1\n0.key=movie:1\n0.title=Gamma Film\n0.kind=Movie\n0.state=COMPLETED\n0.bytes=2097152\n" +
                "0.total=2097152\n0.file=film.mp4\n0.src=1\n0.url=http\\://127.0.0.1\\:9/g.mp4\n",
        )
        val rec = File(dir, "recordings/Alpha_TV_2026-01-01_20-00.mkv").apply { parentFile.mkdirs(); writeBytes(ByteArray(1 shl 20)) }
        val graph = AppGraph(dir)
        val t = Texts(false)
        val played = mutableListOf<Pair<String, File>>()
        try {
            val manager = DownloadManager(graph)
            val recorder = LiveRecorder(graph)
            runComposeUiTest {
                setContent { DownloadsScreen(graph, manager, recorder, t) { title, f -> played += title to f } }
                onNodeWithText(t.storageUsed("3"), substring = true).assertExists()
                onNodeWithText("Movie  ·  ${t.downloaded}  2", substring = true).assertExists()
                onAllNodesWithText(t.playAction)[0].performClick()
                onAllNodesWithText(t.playAction)[1].performClick()
                assertEquals(listOf("Gamma Film" to File(downloads, "film.mp4"), rec.nameWithoutExtension to rec), played)
                onAllNodesWithText(t.deleteAction)[1].performClick()
                onNodeWithText(rec.nameWithoutExtension).assertDoesNotExist()
                onNodeWithText(t.noRecordings).assertExists()
                onAllNodesWithText(t.deleteAction)[0].performClick()
                onNodeWithText("Gamma Film").assertDoesNotExist()
                onNodeWithText(t.noDownloads).assertExists()
            }
            assertFalse(rec.exists())
            assertFalse(File(downloads, "film.mp4").exists())
        } finally {
            graph.close()
        }
    }

    // The movie detail's Download (as AppUi fills its slot) fetches the plain file from
    // its server; the row ends done, and the file on disk holds the served bytes.
    @Test
    fun `download button saves the movie file`() {
        val bytes = Random(7).nextBytes(300_000)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/g.mp4") { ex -> ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
            start()
        }
        val state = appState(dir, PlaybackController(Result.failure(IllegalStateException("no mpv"))))
        val graph = state.graph
        val t = Texts(false)
        try {
            runBlocking { syncPlaylist(graph, dir, "#EXTM3U\n#EXTINF:-1 group-title=\"Action\",Gamma Film (2024)\nhttp://127.0.0.1:${server.address.port}/g.mp4\n") }
            runComposeUiTest {
                showAppUi(state, t)
                onNodeWithText(t.navMovies).performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Gamma Film", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onAllNodesWithText("Gamma Film", substring = true).onFirst().performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(t.downloadAction).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText(t.downloadAction).performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(t.downloaded).fetchSemanticsNodes().isNotEmpty() }
            }
            val item = state.downloads.items.value.single()
            assertEquals(DownloadState.COMPLETED to bytes.size.toLong(), item.state to item.bytesDownloaded)
            assertArrayEquals(bytes, File(dir, "downloads/${item.fileName}").readBytes())
        } finally {
            graph.close()
            server.stop(0)
        }
    }
}
