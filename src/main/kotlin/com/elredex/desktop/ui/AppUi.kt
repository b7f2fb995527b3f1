/*
 * Root desktop UI that picks what fills the window: a full-window player while a playback request
 * is set, otherwise multi-view, otherwise the navigation shell with a detail page or the selected
 * screen. Screens report choices back as changes to the shared AppState, and launchPlayback turns
 * a suspending request lookup into either state.playing or a toast. Reminder, notification,
 * minimize and settings flows are collected in LaunchedEffects for as long as AppUi stays
 * composed. Short messages go through pendingToast, which a keyed effect shows in the snackbar
 * host and then clears.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.WindowState
import com.elredex.core.designsystem.component.GlassNavItem
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.model.ContentKind
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.DesktopUpdater
import com.elredex.desktop.mpv.MpvUserDefaults
import com.elredex.desktop.ui.player.PlayerExtras
import com.elredex.desktop.ui.shell.DesktopShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Because of the early returns below, every remember and LaunchedEffect after the player or
 * multi-view branch is only in composition while neither of them is open.
 */
@Composable
fun AppUi(
    state: AppState,
    texts: Texts,
    dataStrings: AndroidStrings,
    windowState: WindowState,
    version: String,
    // Handed to the updater as its exit request handler.
    onExit: (() -> Unit)? = {},
) {
    // Coroutines in this scope are cancelled when AppUi leaves composition; launchPlayback and the
    // download and search callbacks all launch into it.
    val scope = rememberCoroutineScope()
    val snackbarHost = remember { SnackbarHostState() }
    // Transient messages shown once through the snackbar host, then cleared.
    val pendingToast = remember { mutableStateOf<String?>(null) }
    // Reading the value here subscribes AppUi to pendingToast, so a new message recomposes and
    // changes the key of the effect below.
    val toast = pendingToast.value
    // Keyed on the message: a new message cancels the running effect, and cancelling showSnackbar
    // dismisses the current snackbar before the new one shows. Clearing to null relaunches the
    // effect, which then does nothing. Setting the same text again before it is cleared triggers
    // nothing, since the state value does not change.
    LaunchedEffect(toast) {
        val message = pendingToast.value
        if (message != null) {
            // Suspends until the snackbar is dismissed or times out, so the clear below waits for
            // that.
            snackbarHost.showSnackbar(message)
            pendingToast.value = null
        }
    }

    // Reminder events: open the reminded channel, or show the fallback notice with an Open action.
    LaunchedEffect(Unit) {
        // An id that getChannel cannot resolve is skipped, and collection continues with the next
        // event.
        state.reminders.openChannel.collect { channelId ->
            val channel = state.graph.live.getChannel(channelId) ?: return@collect
            // Set before the request resolves so the record button and the channel extras already
            // see this channel.
            state.playingChannel = channel
            launchPlayback(scope, texts, state, pendingToast) { openChannelRequest(state, channel) }
        }
    }
    LaunchedEffect(Unit) {
        // The collector gets the snackbar host, scope and pendingToast so a reminder notice can
        // offer an action that starts playback.
        state.reminders.fallback.collect(ReminderCollector(snackbarHost, texts, scope, state, pendingToast))
    }
    // Notices without a tray (a reminder that could not be set) show in the same snackbar.
    LaunchedEffect(Unit) { state.graph.notifications.fallback.collect { snackbarHost.showSnackbar(it) } }
    // Poll for due reminders only once the two collectors above listen, so none is emitted unheard.
    LaunchedEffect(Unit) { state.reminders.start(this) }

    // Minimizing the window hands playback to the mini player, or pauses it (MinimizedCollector).
    LaunchedEffect(windowState) {
        // snapshotFlow emits the current value first and then only on change, so the collector
        // sees each minimize and restore once. A new WindowState restarts the collection.
        snapshotFlow { windowState.isMinimized }.collect(MinimizedCollector(state))
    }

    // While this is non-null, the player is the only thing composed.
    val playing = state.playing
    if (playing != null) {
        // Playback extras; picking another channel switches playback to it.
        val channel = state.playingChannel
        // The callback receives the picked channel as result and replaces the playing request with
        // that channel's request.
        val playerExtras = PlayerExtras.forGraph(state.graph, channel) { result ->
            // A recording belongs to the channel's player, which the switch replaces.
            state.recorder.stop(state.playbackController.player)
            state.playingChannel = result
            // If the new request cannot be resolved, the toast shows, and state.playing keeps the
            // previous request.
            launchPlayback(scope, texts, state, pendingToast) { state.channelRequest(result) }
        }
        // onPosition saves progress on state.graph.scope rather than the composition scope, so the
        // save is not cancelled when AppUi recomposes into the shell.
        PlayerScreen(
            request = playing,
            controller = state.playbackController,
            renderMode = state.renderMode,
            windowState = windowState,
            texts = texts,
            onClose = { state.closePlayer() },
            onPosition = { position, duration ->
                state.graph.scope.launch { saveWatchProgress(state, playing, position, duration) }
            },
            extraButtons = { player ->
                // Record button only for live channels.
                val liveChannel = state.playingChannel
                if (playing.isLive && liveChannel != null) {
                    // The recording is named after the live channel.
                    RecordButton(state.recorder, player, liveChannel.name, texts)
                }
                CastButton(state.cast, playing, texts) { player.setProperty("pause", "yes") }
            },
            onMinimize = { position ->
                // Keep the current movie/series playing in the in-window mini
                // player; live has no resume position.
                state.miniPlayer = playing.copy(startPositionMs = if (playing.isLive) 0L else position)
                state.closePlayer()
            },
            // Progress is reported only for requests that carry a progress target.
            onProgress = { action, percent ->
                val progress = playing.progress
                if (progress != null) {
                    // Runs on the IO dispatcher in the graph scope. ScrobbleReport is constructed
                    // with the progress target, action and percent and then invoked.
                    state.graph.scope.launch(Dispatchers.IO) {
                        ScrobbleReport(state, progress, action, percent)()
                    }
                }
            },
            externalActions = state.externalPlayers,
            playerExtras = playerExtras,
        )
        // Skips the multi-view, the updater and the shell for this composition.
        return
    }

    // Multi-view occupies the window like the player (its own close hatch).
    val multi = state.multiView
    // Multi-view is checked after the player, so an open player hides it until the player closes.
    if (multi != null) {
        MultiViewScreen(
            graph = state.graph,
            lib = state.playbackController.lib,
            texts = texts,
            initial = multi,
            onClose = { state.multiView = null },
        )
        // Ends here as the player branch does, so the shell and its effects are not composed under
        // multi-view.
        return
    }

    // Remembered so one updater survives recomposition; a null onExit becomes a no-op handler.
    val updater = remember { DesktopUpdater(state.graph, version).also { it.onExitRequested = onExit ?: {} } }
    // Auto-check for updates once on launch.
    LaunchedEffect(Unit) { updater.autoCheckIfDue() }

    // Publish the playback options to the libmpv user defaults on first composition.
    LaunchedEffect(Unit) { MpvUserDefaults.updateDesktop(state.settings.playbackOptions) }

    // Apply the stored player settings whenever they change.
    LaunchedEffect(Unit) {
        // The collector runs for every emitted settings value, including the current one, for as
        // long as this effect is composed.
        state.graph.preferences.playerSettings.collect(MpvSettingsCollector)
    }

    // Main navigation destinations.
    val navEntries = listOf(
        Destination.HOME to GlassNavItem(texts.navHome, C0reIcons.home),
        Destination.LIVE to GlassNavItem(texts.navLive, C0reIcons.liveTv),
        Destination.GUIDE to GlassNavItem(texts.navGuide, C0reIcons.epg),
        Destination.MOVIES to GlassNavItem(texts.navMovies, C0reIcons.movie),
        Destination.SERIES to GlassNavItem(texts.navSeries, C0reIcons.series),
        Destination.SEARCH to GlassNavItem(texts.navSearch, C0reIcons.search),
        Destination.DOWNLOADS to GlassNavItem(texts.navDownloads, C0reIcons.download),
        Destination.SOURCES to GlassNavItem(texts.navSources, C0reIcons.add),
        Destination.SETTINGS to GlassNavItem(texts.navSettings, C0reIcons.settings),
    )

    // Outer box so the snackbar host can be aligned over the shell.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // indexOfFirst gives -1 when the destination is not in navEntries; coerceAtLeast(0) then
        // highlights the first entry, HOME. Example: a missing destination gives -1, which becomes
        // 0.
        DesktopShell(
            items = navEntries.map { it.second },
            selected = navEntries.indexOfFirst { it.first == state.destination }.coerceAtLeast(0),
            onSelect = { index ->
                state.destination = navEntries[index].first
                state.detail = null
            },
            banner = {
                UpdateBanner(updater, texts) {
                    // The banner opens Settings, where the updater is also passed, and clears any
                    // open detail so the destination is visible.
                    state.destination = Destination.SETTINGS
                    state.detail = null
                }
            },
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                val detail = state.detail
                // An open detail page takes precedence over the selected destination; onBack
                // clears it to show the destination again.
                if (detail != null) {
                    VodDetail(
                        item = detail,
                        graph = state.graph,
                        texts = texts,
                        onBack = { state.detail = null },
                        onPlayMovie = { resume ->
                            launchPlayback(scope, texts, state, pendingToast) {
                                // resume is passed through to choose between resuming and starting
                                // over; a failed lookup shows the playback-unavailable toast.
                                state.resumeMovieRequest(detail, resume)
                            }
                        },
                        onPlayEpisode = { episode, resume ->
                            launchPlayback(scope, texts, state, pendingToast) {
                                state.resumeEpisodeRequest(detail, episode, resume)
                            }
                        },
                        downloadSlot = { key, onStart ->
                            DownloadButton(state.downloads, key, texts, onStart)
                        },
                        onDownloadMovie = { scope.launch { state.startMovieDownload(detail, texts, pendingToast) } },
                        onDownloadEpisode = { episode ->
                            scope.launch { state.startEpisodeDownload(detail, episode, texts, pendingToast) }
                        },
                    )
                } else {
                    // Each branch builds its screen fresh from state.graph and texts; switching
                    // destination removes the previous screen from composition.
                    when (state.destination) {
                        Destination.HOME -> HomeScreen(
                            graph = state.graph,
                            texts = texts,
                            onPlayChannel = { channel ->
                                state.playingChannel = channel
                                launchPlayback(scope, texts, state, pendingToast) {
                                    state.channelRequest(channel)
                                }
                            },
                            onResume = { progress ->
                                scope.launch { ProgressPlaybackLambda(progress, state, texts, scope, pendingToast)(this) }
                            },
                            onOpenVod = { state.detail = it },
                            onAddSource = { state.destination = Destination.SOURCES },
                        )
                        Destination.LIVE -> LiveScreen(
                            graph = state.graph,
                            texts = texts,
                            onPlay = { channel ->
                                state.playingChannel = channel
                                launchPlayback(scope, texts, state, pendingToast) {
                                    state.channelRequest(channel)
                                }
                            },
                            onMultiView = { channel -> state.multiView = listOf(channel) },
                        )
                        Destination.GUIDE -> EpgGridScreen(
                            graph = state.graph,
                            texts = texts,
                            onPlay = { channel ->
                                state.playingChannel = channel
                                launchPlayback(scope, texts, state, pendingToast) {
                                    state.channelRequest(channel)
                                }
                            },
                        )
                        // Local files bypass launchPlayback: the request is built from the file's
                        // absolute path and set directly, with isLive false so no record button
                        // appears.
                        Destination.DOWNLOADS -> DownloadsScreen(
                            graph = state.graph,
                            downloads = state.downloads,
                            recorder = state.recorder,
                            texts = texts,
                            onPlayFile = { title, file ->
                                state.playing = PlaybackRequest(file.absolutePath, title, isLive = false)
                            },
                        )
                        // Movies and series share VodScreen and differ only by kind; both open the
                        // shared detail page.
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
                        // The result is resolved in a coroutine, so the search screen is not
                        // blocked while playback is looked up.
                        Destination.SEARCH -> SearchScreen(
                            graph = state.graph,
                            texts = texts,
                            onResult = { result ->
                                scope.launch { SearchResultPlayback(result, state, scope, texts, pendingToast)() }
                            },
                        )
                        Destination.SOURCES -> SourcesScreen(
                            graph = state.graph,
                            sync = state.sync,
                            texts = texts,
                            dataStrings = dataStrings,
                        )
                        // lib is passed through getOrNull, so the settings screen can receive null
                        // for it.
                        Destination.SETTINGS -> SettingsScreen(
                            graph = state.graph,
                            texts = texts,
                            dataDir = state.graph.dataDir,
                            renderMode = state.renderMode,
                            onRenderMode = state::updateRenderMode,
                            version = version,
                            updater = updater,
                            externalPlayers = state.externalPlayers,
                            desktopSettings = state.settings,
                            lib = state.playbackController.lib.getOrNull(),
                            onOpenSources = {
                                state.destination = Destination.SOURCES
                                state.detail = null
                            },
                        )
                    }
                }
            }
        }
        // Root-level snackbar host so background toasts overlay the shell chrome.
        SnackbarHost(snackbarHost, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

// Resolves a playback request off the composition; a failed or empty result
// shows the "playback unavailable" message instead of opening the player.
internal fun launchPlayback(
    scope: CoroutineScope,
    texts: Texts,
    state: AppState,
    pendingToast: MutableState<String?>,
    block: suspend () -> PlaybackRequest?,
) {
    // Returns at once; the request is resolved later in the scope, and its outcome changes only
    // state.playing or pendingToast.
    scope.launch {
        // runCatching folds a thrown exception into null, so both a failed lookup and a null
        // request take the toast branch.
        val request = runCatching { block() }.getOrNull()
        if (request == null) {
            pendingToast.value = texts.playbackUnavailable
        } else {
            // Setting this recomposes AppUi into the player branch.
            state.playing = request
        }
    }
}

/**
 * Same path as a reminder's open event, for callers that only hold a channel id. An unknown id
 * does nothing, with no toast. The inner launchPlayback starts a second coroutine in the same
 * scope.
 */
internal fun openChannelById(
    scope: CoroutineScope,
    state: AppState,
    texts: Texts,
    pendingToast: MutableState<String?>,
    channelId: Long,
) {
    scope.launch {
        val channel = state.graph.live.getChannel(channelId) ?: return@launch
        state.playingChannel = channel
        launchPlayback(scope, texts, state, pendingToast) { openChannelRequest(state, channel) }
    }
}
