package com.elredex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DownloadManager
import com.elredex.desktop.app.LiveRecorder
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class DownloadsScreenTest {
    @TempDir lateinit var dir: File

    // Job 24: a finished download (from the persisted index) and a recording are listed; play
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
}
