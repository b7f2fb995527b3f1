package com.elredex.desktop.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.window.WindowState
import com.elredex.core.data.R
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.app.DesktopSync
import java.io.File

/** The app's state on a graph in [dir] with automatic update checks off, playing through [controller]. */
internal fun appState(dir: File, controller: PlaybackController, settings: DesktopSettings = DesktopSettings(File(dir, "d.properties"))): AppState {
    File(dir, "update.properties").writeText("auto=false\n")
    val graph = AppGraph(dir)
    return AppState(graph, DesktopSync(graph.scope, graph.sources, graph.sync), settings, controller)
}

/** Shows [AppUi] for [state] as the window does. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.showAppUi(state: AppState, t: Texts) =
    setContent { AppUi(state, t, AndroidStrings(R.names, "c0re-strings/com.elredex.core.data"), WindowState(), "1.0.0") }
