/*
 * Drives the full AppUi through its start-up jobs against a loopback server that answers the
 * latest-release query with a newer version. Before the UI is shown, the test stores a preferred
 * audio language and schedules a reminder for a programme one minute ahead, both through the
 * graph. The controller is given a failed mpv load, so nothing plays. The finally block closes the
 * graph, stops the server and clears the system property, so later tests do not see it.
 */
package com.elredex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.window.WindowState
import com.elredex.core.data.R
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopSync
import com.elredex.desktop.mpv.MpvUserDefaults
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AppUiStartTest {
    @TempDir lateinit var dir: File

    /** The shell's start jobs: update banner from the release API ("Later" hides it), a due reminder as a snackbar, player settings pushed into the mpv defaults. */
    @Test
    fun startShowsUpdateBannerAndDueReminderAndAppliesPlayerSettings() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only the latest-release path is answered. Its tag v99.1.0 is higher than the version 1.0
        // passed to AppUi, so an update banner is expected.
        server.createContext("/repos/example-owner/ElreDex/releases/latest") { ex ->
            val body = """{"tag_name":"v99.1.0","html_url":"http://127.0.0.1/","assets":[]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // The property points the update check at the loopback server. It is set before AppGraph
        // and AppUi are built.
        System.setProperty("c0re.updateApi", "http://127.0.0.1:${server.address.port}")
        val graph = AppGraph(dir)
        try {
            runBlocking {
                graph.preferences.updatePlayer { it.copy(preferredAudioLanguage = "deu") }
                // The programme starts 60 seconds from now and lasts one minute. The shell is
                // expected to show it as a due reminder within the 15-second wait.
                val start = System.currentTimeMillis() + 60_000
                graph.reminders.scheduleReminder(
                    Channel(1, 1, "Kanal Q", null, null, null, null, null, "http://127.0.0.1:1/q", "q", false),
                    EpgProgram(7, "q", "Q Show", null, null, start, start + 60_000),
                )
            }
            val sync = DesktopSync(graph.scope, graph.sources, graph.sync)
            val state = AppState(graph, sync, DesktopSettings(File(dir, "desktop.properties")),
                PlaybackController(Result.failure(IllegalStateException("no mpv"))))
            val texts = Texts()
            runComposeUiTest {
                setContent {
                    AppUi(state, texts, AndroidStrings(R.names, "c0re-strings/com.elredex.core.data"), WindowState(), "1.0")
                }
                // Both the reminder and the update check run as background start jobs, so each
                // gets a 15-second wait instead of an immediate assertion.
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Q Show", substring = true).fetchSemanticsNodes().isNotEmpty() }
                waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("99.1.0", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // Later hides the banner, so the version text must disappear.
                onNodeWithText(texts.updLater).performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("99.1.0", substring = true).fetchSemanticsNodes().isEmpty() }
                // The audio preference deu, stored before start, must have been pushed into mpv's
                // alang default.
                assertEquals("deu", MpvUserDefaults.options["alang"])
            }
        } finally {
            graph.close()
            server.stop(0)
            System.clearProperty("c0re.updateApi")
        }
    }
}
