/*
 * Takes an M3U source through its whole life in SourcesScreen against a local HTTP server: add it
 * in the dialog, test the connection, save it, wait for the sync to show its counts, then delete
 * it after confirming. After the UI run the source repository must be empty, which proves the
 * deletion reached storage and not only the screen. The graph and then the server are shut down in
 * finally.
 */
package com.elredex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.data.R
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SourcesScreenTest {
    @TempDir lateinit var dir: File

    /** Add an M3U source through the dialog: test it, save it, see it synced with counts, then delete it. */
    @Test
    fun addTestSaveSyncAndDeleteAnM3uSource() {
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/list.m3u") { ex ->
            val body = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://127.0.0.1/1.ts\n" +
                "#EXTINF:-1 group-title=\"News\",Two\nhttp://127.0.0.1/2.ts\n"
            // The length is declared up front, and body.length equals the byte count only because
            // the body is ASCII.
            ex.sendResponseHeaders(200, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val graph = AppGraph(dir)
        val t = Texts(de = false)
        try {
            runComposeUiTest {
                setContent {
                    SourcesScreen(
                        graph, DesktopSync(graph.scope, graph.sources, graph.sync), t,
                        AndroidStrings(R.names, "c0re-strings/com.elredex.core.data"),
                    )
                }
                onNodeWithText(t.addSource).performClick()
                onNodeWithText(t.sourceName).performTextInput("Test list")
                onNodeWithText(t.sourceUrl).performTextInput("http://127.0.0.1:${server.address.port}/list.m3u")
                onNodeWithText(t.testConnection).performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(t.connectionOk)).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText(t.save).performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(t.sourceStats(2, 0, 0, 0))).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText(t.delete).performClick()
                onNodeWithText(t.deleteConfirm).assertExists()
                // With the confirmation open, two nodes carry the delete text, and the second
                // match is the one the dialog added.
                onAllNodes(hasText(t.delete))[1].performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(t.emptyNoSources)).fetchSemanticsNodes().isNotEmpty() }
            }
            // Reads the first emission of the sources flow after the UI test has ended, to check
            // storage directly.
            assertEquals(emptyList<Any>(), runBlocking { graph.sources.sources().first() })
        } finally {
            graph.close()
            server.stop(0)
        }
    }
}
