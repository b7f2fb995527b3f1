package com.elredex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.desktop.app.DesktopSettings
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

    /** Live TV's Play on a synced channel (mpv's own endless test picture) opens a live player that plays it. */
    @Test
    fun playOnLiveTvOpensAPlayingLivePlayer() {
        val url = "av://lavfi:testsrc=size=160x90"
        val state = appState(dir, PlaybackController(runCatching { LibMpv.load() }), DesktopSettings(File(dir, "d.properties")).apply { renderMode = RenderMode.Software })
        val graph = state.graph
        val t = Texts(false)
        try {
            runBlocking { syncPlaylist(graph, dir, "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Alpha TV\n$url\n") }
            runComposeUiTest {
                showAppUi(state, t)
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
