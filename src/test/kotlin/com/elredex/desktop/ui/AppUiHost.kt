package com.elredex.desktop.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.window.WindowState
import com.elredex.core.data.R
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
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

/** Writes [playlist] to p.m3u in [dir] and syncs it as the M3U source "L" of [graph]. */
internal suspend fun syncPlaylist(graph: AppGraph, dir: File, playlist: String) {
    File(dir, "p.m3u").writeText(playlist)
    check(graph.sync.sync(graph.sourceSecrets.add(SourceConfig(name = "L", type = SourceType.M3U, url = File(dir, "p.m3u").toURI().toString()))))
}

/** Shows [AppUi] for [state] as the window does. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.showAppUi(state: AppState, t: Texts) =
    setContent { AppUi(state, t, AndroidStrings(R.names, "c0re-strings/com.elredex.core.data"), WindowState(), "1.0.0") }
