package com.elredex.desktop.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.PlayerRegistry
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class MultiViewScreenTest {
    @TempDir lateinit var dir: File

    // The initial channels each get a player; removing a tile closes its player, picking a
    // channel for an empty tile opens one again, and leaving the screen closes them all.
    @Test
    fun `multi-view tiles open and close their players`() {
        val graph = AppGraph(dir)
        val base = PlayerRegistry.activeCount
        try {
            val channels = runBlocking {
                syncPlaylist(graph, dir, "#EXTM3U\n#EXTINF:-1,Alpha TV\nav://lavfi:testsrc=size=160x90\n#EXTINF:-1,Beta TV\nav://lavfi:testsrc=size=128x72\n")
                graph.live.visibleChannels().first()
            }
            val t = Texts(false)
            runComposeUiTest {
                val shown = mutableStateOf(true)
                setContent { if (shown.value) MultiViewScreen(graph, runCatching { LibMpv.load() }, t, channels, {}) }
                waitUntil(timeoutMillis = 10_000) { PlayerRegistry.activeCount == base + 2 }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("2  Beta TV", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onAllNodesWithText("✕")[1].performClick()
                waitUntil(timeoutMillis = 10_000) { PlayerRegistry.activeCount == base + 1 }
                onAllNodesWithText("+  ${t.addChannel}").assertCountEquals(3)
                onAllNodesWithText("+  ${t.addChannel}")[2].performClick()
                onNodeWithText("Beta TV").performClick()
                waitUntil(timeoutMillis = 10_000) { PlayerRegistry.activeCount == base + 2 }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("4  Beta TV", substring = true).fetchSemanticsNodes().isNotEmpty() }
                shown.value = false
                waitUntil(timeoutMillis = 10_000) { PlayerRegistry.activeCount == base }
                // Leaving while the players are still opening closes them once they are open.
                shown.value = true
                waitUntil(timeoutMillis = 10_000) { PlayerRegistry.activeCount > base }
                shown.value = false
                waitUntil(timeoutMillis = 10_000) { PlayerRegistry.activeCount == base }
            }
        } finally {
            graph.close()
        }
    }
}
