/*
 * AppUi is the root composable of the desktop app and draws one of three full-window modes,
 * checked in this order: the player while state.playing is set, multi-view while state.multiView
 * is set, and otherwise the navigation shell showing either a VOD detail or the selected
 * destination. Callbacks change AppState fields, and the next recomposition switches the mode.
 * Playback requests are built in coroutines through launchPlayback. Failures are written to the
 * one-slot pendingMessage, which a LaunchedEffect shows in the snackbar host drawn over the shell.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowState
import com.elredex.core.designsystem.component.GlassNavItem
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.model.ContentKind
import com.elredex.core.model.PlaybackAction
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.DesktopUpdater
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.MpvUserDefaults
import com.elredex.desktop.ui.shell.DesktopShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun AppUi(
    state: AppState,
    texts: Texts,
    dataStrings: AndroidStrings,
    windowState: WindowState,
    version: String,
    onExit: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Holds a single message waiting for the snackbar. Setting it to the same text while that text
    // is still pending changes nothing, because the state value stays equal.
    var pendingMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on the message, so each new non-null value restarts this effect. showSnackbar suspends
    // until the snackbar goes away, and clearing the slot afterwards lets the same text be shown
    // again later.
    LaunchedEffect(pendingMessage) {
        pendingMessage?.let {
            snackbar.showSnackbar(it)
            pendingMessage = null
        }
    }
    // snapshotFlow emits whenever isMinimized changes, so each minimize or restore reaches
    // showMiniPlayerIfEligible. The effect restarts only if a different WindowState object is
    // passed in.
    LaunchedEffect(windowState) {
        snapshotFlow { windowState.isMinimized }
            .collect { minimized -> state.showMiniPlayerIfEligible(minimized) }
    }

    state.playing?.let { request ->
        PlayerScreen(
            request = request,
            controller = state.playbackController,
            renderMode = state.renderMode,
            windowState = windowState,
            texts = texts,
            onBack = { state.closePlayer() },
            onSeekCheckpoint = { position: Long, duration: Long ->
                state.graph.scope.launch {
                    // Launched on the graph's scope rather than the composition scope, so the
                    // checkpoint can still finish after the player closes.
                    recordPlaybackProgress(state, request, position, duration)
                }
            },
            playerActions = { player: MpvPlayer ->
                val channel = state.playingChannel
                if (request.isLive && channel != null) {
                    // The record button appears only for live streams that were started from a
                    // channel. Requests built another way leave playingChannel unrelated or null.
                    RecordButton(state.recorder, player, channel.name, texts)
                }
                CastButton(state.cast, request, texts) { player.setProperty("pause", "yes") }
            },
            onMinimize = { position: Long ->
                // Hand the current position to the mini player and leave the full player.
                state.miniPlayer = request.copy(
                    startPositionMs = if (request.isLive) 0L else position,
                )
                state.closePlayer()
            },
            onSyncAction = { action: PlaybackAction, seconds: Double ->
                val progress = request.progress ?: return@PlayerScreen
                state.graph.scope.launch(Dispatchers.IO) {
                    // Runs only when the request carries progress; otherwise the early return
                    // skips the action. The work runs on the IO dispatcher.
                    applyPlaybackAction(state, progress, action, seconds)
                }
            },
            externalPlayers = state.externalPlayers,
        )
        // Nothing below is composed while the player is open. The remembered updater and the
        // Unit-keyed effects further down leave the composition then, and they start again when
        // the shell returns.
        return
    }

    // Multi-view takes over the whole window, like the player.
    state.multiView?.let { channels ->
        MultiViewScreen(
            graph = state.graph,
            engineResult = state.playbackController.lib,
            texts = texts,
            channels = channels,
            onBack = { state.multiView = null },
        )
        // Multi-view also replaces the shell completely until onBack clears state.multiView.
        return
    }

    // Captures onExit as it was at first composition, because remember has no keys.
    val updater = remember { DesktopUpdater(state.graph, version).apply { onExitRequested = onExit } }
    // Silent update check once the window is up.
    LaunchedEffect(Unit) { updater.autoCheckIfDue() }

    // Keep mpv's desktop config in step with the saved playback options.
    LaunchedEffect(Unit) { MpvUserDefaults.updateDesktop(state.settings.playbackOptions) }
    // Mirror the saved player settings into mpv's config as they change.
    LaunchedEffect(Unit) {
        // Collects for as long as the shell is composed, pushing every emitted settings value into
        // mpv.
        state.graph.preferences.playerSettings.collect { prefs ->
            MpvUserDefaults.update(prefs)
        }
    }

    // Builds a request off the UI thread and opens the player, or reports that playback is unavailable.
    fun launchPlayback(
        scope: CoroutineScope,
        build: suspend () -> PlaybackRequest?,
    ) {
        // Uses the caller's scope, so the build is cancelled with that scope.
        scope.launch {
            // A thrown exception is handled the same way as a null result: both end in the
            // "unavailable" message.
            val request = runCatching { build() }.getOrNull()
            if (request == null) {
                pendingMessage = texts.playbackUnavailable
            } else {
                // Setting playing makes the next recomposition take the player branch at the top.
                state.playing = request
            }
        }
    }

    // The order of this list sets the tab order in the shell. Indices passed to onSelect are
    // mapped back to destinations through this same list.
    val navItems = listOf(
        Destination.LIVE to GlassNavItem(texts.navLive, C0reIcons.liveTv),
        Destination.GUIDE to GlassNavItem(texts.navGuide, C0reIcons.epg),
        Destination.MOVIES to GlassNavItem(texts.navMovies, C0reIcons.movie),
        Destination.SERIES to GlassNavItem(texts.navSeries, C0reIcons.series),
        Destination.SEARCH to GlassNavItem(texts.navSearch, C0reIcons.search),
        Destination.DOWNLOADS to GlassNavItem(texts.navDownloads, C0reIcons.download),
        Destination.SOURCES to GlassNavItem(texts.navSources, C0reIcons.add),
        Destination.SETTINGS to GlassNavItem(texts.navSettings, C0reIcons.settings),
    )

    // The SnackbarHost sits on top of the shell so messages show over every screen.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // If state.destination is not in the list, indexOfFirst gives -1, which is raised to 0, so
        // the first item (LIVE) is highlighted.
        DesktopShell(
            items = navItems.map { it.second },
            selectedIndex = navItems.indexOfFirst { it.first == state.destination }.coerceAtLeast(0),
            onSelect = { index ->
                state.destination = navItems[index].first
                state.detail = null
            },
            topBar = {
                UpdateBanner(
                    updater = updater,
                    texts = texts,
                    onOpenSettings = {
                        state.destination = Destination.SETTINGS
                        state.detail = null
                    },
                )
            },
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Copied to a local so the null check smart-casts; state.detail is a mutable property
            // and cannot be smart-cast directly.
            val detail = state.detail
            // An open detail hides whichever destination is selected. Selecting a tab or pressing
            // back clears it.
            if (detail != null) {
                VodDetail(
                    item = detail,
                    graph = state.graph,
                    texts = texts,
                    onBack = { state.detail = null },
                    onPlay = { resume -> launchPlayback(scope) {
                        // The lambda captures this detail, so the request is built for the item
                        // shown when Play was pressed.
                        buildVodRequest(state, detail, resume)
                    } },
                    onPlayEpisode = { episode, resume -> launchPlayback(scope) {
                        buildEpisodeRequest(state, detail, episode, resume)
                    } },
                    onDownload = { running, startAction ->
                        DownloadButton(state.downloads, running, texts, startAction)
                    },
                    onPlayOffline = {
                        scope.launch {
                            // Plays the item directly, and any error text goes to the snackbar
                            // slot.
                            playVodDirect(state, detail, texts) { pendingMessage = it }
                        }
                    },
                    onOpenOffline = { episode ->
                        scope.launch {
                            playEpisodeDirect(state, detail, episode, texts) { pendingMessage = it }
                        }
                    },
                )
            } else when (state.destination) {
                // playingChannel is set before the request is built, so the player's record button
                // has the channel name.
                Destination.LIVE -> LiveScreen(
                    graph = state.graph,
                    texts = texts,
                    onPlay = { channel ->
                        state.playingChannel = channel
                        launchPlayback(scope) {
                            buildChannelRequest(state, channel)
                        }
                    },
                    onMultiView = { channel -> state.multiView = listOf(channel) },
                )
                Destination.GUIDE -> EpgGridScreen(
                    graph = state.graph,
                    texts = texts,
                    onPlay = { channel ->
                        state.playingChannel = channel
                        launchPlayback(scope) {
                            buildChannelRequest(state, channel)
                        }
                    },
                )
                // Local files open the player straight away, with no build step and no failure
                // message.
                Destination.DOWNLOADS -> DownloadsScreen(
                    graph = state.graph,
                    manager = state.downloads,
                    recorder = state.recorder,
                    texts = texts,
                    onPlayFile = { title, file ->
                        state.playing = PlaybackRequest(uri = file.absolutePath, title = title, isLive = false)
                    },
                )
                Destination.MOVIES -> VodScreen(
                    graph = state.graph,
                    texts = texts,
                    kind = ContentKind.MOVIE,
                    onOpen = { state.detail = it },
                )
                Destination.SERIES -> VodScreen(
                    graph = state.graph,
                    texts = texts,
                    kind = ContentKind.SERIES,
                    onOpen = { state.detail = it },
                )
                // The scope is passed along so openSearchResult can start further coroutines on
                // it.
                Destination.SEARCH -> SearchScreen(state.graph, texts, onResult = { result ->
                    scope.launch { openSearchResult(result, state, scope, texts) { pendingMessage = it } }
                })
                Destination.SOURCES -> SourcesScreen(
                    graph = state.graph,
                    sync = state.sync,
                    texts = texts,
                    strings = dataStrings,
                )
                // mpv receives null when the playback controller's lib holds no player.
                Destination.SETTINGS -> SettingsScreen(
                    graph = state.graph,
                    texts = texts,
                    dataDir = state.graph.dataDir,
                    renderMode = state.renderMode,
                    onSettingsChanged = state::onSettingsChanged,
                    version = version,
                    updater = updater,
                    players = state.externalPlayers,
                    settings = state.settings,
                    mpv = state.playbackController.lib.getOrNull(),
                    onOpenSources = {
                        state.destination = Destination.SOURCES
                        state.detail = null
                    },
                )
            }
            }
        }
        // Placed after the shell in the Box, so it draws on top of every screen, at the bottom
        // center.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}
