package com.elredex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.window.WindowState
import com.elredex.core.data.R
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopSync
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.RenderMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class LivePlaybackTest {
    @TempDir lateinit var dir: File

    /** Job 16: Live TV's Play on a synced channel (mpv's own endless test picture) opens a live player that plays it. */
    @Test
    fun playOnLiveTvOpensAPlayingLivePlayer() {
        val url = "av://lavfi:testsrc=size=160x90"
        File(dir, "update.properties").writeText("auto=false\n")
        File(dir, "p.m3u").writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Alpha TV\n$url\n")
        val graph = AppGraph(dir)
        val state = AppState(graph, DesktopSync(graph.scope, graph.sources, graph.sync),
            DesktopSettings(File(dir, "d.properties")).apply { renderMode = RenderMode.Software }, PlaybackController(runCatching { LibMpv.load() }))
        val t = Texts(false)
        try {
            runBlocking { check(graph.sync.sync(graph.sourceSecrets.add(SourceConfig(name = "L", type = SourceType.M3U, url = File(dir, "p.m3u").toURI().toString())))) }
            runComposeUiTest {
                setContent { AppUi(state, t, AndroidStrings(R.names, "c0re-strings/com.elredex.core.data"), WindowState(), "1.0.0") }
                onNodeWithText(t.navLive).performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Alpha TV").fetchSemanticsNodes().isNotEmpty() }
                onAllNodesWithText("Alpha TV").onFirst().performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(t.play).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText(t.play).performClick()
                waitUntil(timeoutMillis = 15_000) { state.playbackController.player?.state?.value?.let { it.loaded && it.positionSec > 0.5 } == true }
                assertEquals(Triple("Alpha TV", true, "Alpha TV"), Triple(state.playing?.title, state.playing?.isLive, state.playingChannel?.name))
                assertEquals(url, state.playbackController.player?.getProperty("path"))
            }
        } finally {
            state.playbackController.releaseBlocking()
            graph.close()
        }
    }
}
