/*
 * Drives AppUi on a fresh graph built by appState in a temporary folder. One test uses a
 * controller with a failed mpv load and checks how nav entries interact with the detail overlay.
 * The other loads libmpv, changes subtitle and decoder settings through the Settings screen, and
 * reads the options a real player starts with. Each test closes the graph in finally, and the
 * second also releases the player.
 */
package com.elredex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.model.ContentKind
import com.elredex.core.model.VodItem
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvUserDefaults
import com.elredex.desktop.mpv.RenderMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AppUiTest {
    @TempDir lateinit var dir: File

    /** The app shell maps nav entries to destinations; an open detail covers them until a nav entry is chosen. */
    @Test
    fun navEntriesSwitchDestinationAndCloseTheDetail() {
        val state = appState(dir, PlaybackController(Result.failure(IllegalStateException("no libmpv"))))
        val graph = state.graph
        val t = Texts()
        try {
            runComposeUiTest {
                showAppUi(state, t)
                onNodeWithText(t.navSettings).performClick()
                onNodeWithText(t.stSectionAppearance).assertExists()
                // Setting detail directly opens the overlay without clicking through a grid, and
                // the overlay hides the Settings content.
                state.detail = VodItem(1, 1, null, ContentKind.MOVIE, "Film One", null, 2024, null, null, null, null, null)
                onNodeWithText("Film One").assertExists()
                onNodeWithText(t.stSectionAppearance).assertDoesNotExist()
                // Choosing a nav entry both sets the destination and clears detail.
                onNodeWithText(t.navMovies).performClick()
                assertEquals(Destination.MOVIES, state.destination)
                assertNull(state.detail)
                onNodeWithText("Film One").assertDoesNotExist()
            }
        } finally {
            graph.close()
        }
    }

    /** A subtitle background and outline and the decoder chosen in Settings are the options the next player gets. */
    @Test
    fun subtitleAndDecoderSettingsReachTheNextPlayer() {
        val state = appState(dir, PlaybackController(runCatching { LibMpv.load() }))
        val graph = state.graph
        val t = Texts()
        try {
            runComposeUiTest {
                showAppUi(state, t)
                onNodeWithText(t.navSettings).performClick()
                onNodeWithText(t.stSectionSubtitles).performClick()
                onNodeWithText(t.stSubtitleBgSolid).performScrollTo().performClick()
                onNodeWithText(t.stSubtitleOutline).performScrollTo().performClick()
                onNodeWithText(t.stSectionAdvanced).performClick()
                // The decoder choice is offered only in expert mode, so the test switches it on
                // and waits for the option to appear.
                onNodeWithText(t.stExpertMode).performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(t.stDecoderSwPreferred).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText(t.stDecoderSwPreferred).performScrollTo().performClick()
                // The settings reach MpvUserDefaults asynchronously, so the test waits for both
                // values before starting a player.
                waitUntil(timeoutMillis = 5_000) { MpvUserDefaults.options["hwdec"] == "no" && MpvUserDefaults.options["sub-border-size"] == "0" }
            }
            val p = checkNotNull(runBlocking { state.playbackController.start(RenderMode.Software) })
            // These are the values mpv reports back: the solid background as #FF000000 and the
            // border size as the float string 0.000000.
            assertEquals(listOf("no", "#FF000000", "0.000000"), listOf("hwdec", "sub-back-color", "sub-border-size").map { p.getProperty(it) })
        } finally {
            state.playbackController.releaseBlocking()
            graph.close()
        }
    }
}
