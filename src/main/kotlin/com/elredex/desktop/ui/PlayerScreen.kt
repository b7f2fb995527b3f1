package com.elredex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import com.elredex.core.model.Channel
import com.elredex.core.model.PlaybackAction
import com.elredex.desktop.external.ExternalPlayerConsentDialog
import com.elredex.desktop.external.ExternalPlayerLauncher
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.PlayerState
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.ui.player.ChannelNav
import com.elredex.desktop.ui.player.PlayerExtras
import com.elredex.desktop.ui.player.PlayerOptionsMenu
import com.elredex.desktop.ui.player.PlayerSession
import com.elredex.desktop.ui.player.PlayerUi
import com.elredex.desktop.ui.player.ZapHistory
import com.elredex.desktop.ui.player.pmExternal
import com.elredex.desktop.ui.player.pmMenu
import com.elredex.desktop.ui.player.readChapters
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/** Width of the stats overlay; in native output the video keeps clear of it. */
private val STATS_WIDTH = 280.dp

/** Dialogs open over the player (the Cast picker counts itself in); native video steps aside meanwhile. */
internal val LocalPlayerDialogs = compositionLocalOf<MutableIntState?> { null }

/** How often the playback position is handed to [PlayerScreen]'s onPosition while playing. */
private const val POSITION_SAVE_MS = 10_000L

/**
 * The fullscreen player: starts a player for [request] through [controller], loads the stream,
 * runs the self-heal watcher, saves the position, and shows the controls, the options menu and the
 * stats overlay. Leaving composition reports the last position and a STOP, then releases the
 * player ([PlayerScreenOnDispose]).
 */
@Composable
fun PlayerScreen(
    request: PlaybackRequest,
    controller: PlaybackController,
    renderMode: RenderMode,
    windowState: WindowState,
    texts: Texts,
    onClose: () -> Unit,
    onPosition: (positionMs: Long, durationMs: Long) -> Unit,
    extraButtons: @Composable (MpvPlayer) -> Unit,
    onMinimize: (positionMs: Long) -> Unit,
    onProgress: (PlaybackAction, Double) -> Unit,
    externalActions: ExternalPlayerLauncher,
    playerExtras: PlayerExtras,
) {
    val scope = rememberCoroutineScope()
    val session = remember { PlayerSession() }
    val zapHistory = remember { ZapHistory() }
    // The policy may ask for software rendering; the player is then created again in that mode.
    val mode = if (controller.softwareRenderRequested) RenderMode.Software else renderMode
    val player = controller.player
    val state by (player?.state ?: remember { MutableStateFlow(PlayerState()) }).collectAsState()
    val channels by remember(playerExtras) { playerExtras.channels ?: flowOf(emptyList()) }
        .collectAsState(emptyList())
    val consent = remember { mutableStateOf<ExternalPlayerLauncher.OfferResult.Ready?>(null) }
    val externalError = remember { mutableStateOf<String?>(null) }
    val menuNow = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val dialogs = remember { mutableIntStateOf(0) }

    // Start, load and watch; a new request or mode starts over.
    LaunchedEffect(request, mode) {
        // Native mode needs the canvas on screen before mpv can take its window.
        if (mode == RenderMode.Native) {
            repeat(100) { if (!controller.nativeCanvas.isDisplayable) delay(20) }
        }
        val p = controller.start(mode) ?: return@LaunchedEffect
        controller.prepare(p, request)
        session.resetForNewContent()
        p.load(request.url, request.userAgent, request.referrer, if (request.isLive) 0.0 else request.startPositionMs / 1000.0)
        session.apply(p, request.isLive)
        session.trackListRev++
        playerExtras.channel?.let { zapHistory.onPlayed(it.id) }
        launch {
            controller.watch(p, request, texts)
            // The player gave up (not a switch to software rendering): offer an external player
            // when the user asked for that (Settings › External players).
            if (!controller.softwareRenderRequested && controller.fallbackOffer?.offerExternal != false &&
                externalActions.offerOnPlaybackError
            ) openExternalPlayer(texts, request, externalActions, consent, externalError)
        }
        var lastSaved = System.currentTimeMillis()
        while (true) {
            delay(1000)
            val s = p.state.value
            val now = System.currentTimeMillis()
            menuNow.longValue = now
            if (now - lastSaved >= POSITION_SAVE_MS && s.durationSec > 0) {
                lastSaved = now
                onPosition((s.positionSec * 1000).toLong(), (s.durationSec * 1000).toLong())
            }
            // Sleep timer: pause when the countdown ends, or at the end of the item.
            val sleep = session.sleep
            if (sleep.isExpired(now) || (sleep.atEndOfItem && s.eof)) {
                p.setProperty("pause", "yes")
                session.sleep = sleep.cancel()
            }
        }
    }

    // Now/next of the live channel.
    LaunchedEffect(playerExtras) {
        val channel = playerExtras.channel ?: return@LaunchedEffect
        val (now, next) = runCatching { playerExtras.nowNext?.invoke(channel) }.getOrNull() ?: (null to null)
        session.nowProgram = now
        session.nextProgram = next
    }

    // A toast disappears after two seconds.
    val toast = session.toast
    LaunchedEffect(toast) {
        if (toast != null) {
            delay(2000)
            session.toast = null
        }
    }

    // Zap to the neighbouring channel, or back to the one played before.
    val play: (Channel) -> Unit = { ch -> playerExtras.onPlayChannel?.invoke(ch) }
    val zap = rememberUpdatedState<(Int) -> Unit> { step ->
        val current = playerExtras.channel
        if (current != null) ChannelNav.neighbor(channels, current.id, step)?.let(play)
    }
    val recall = rememberUpdatedState<() -> Unit> {
        zapHistory.previousId?.let { id -> channels.firstOrNull { it.id == id } }?.let(play)
    }
    DisposableEffect(controller, session, request) {
        controller.setExtraKeyHandler(PlayerKeyHandler(controller, session, texts, request, zap, recall))
        ExtraKeyHandlerRelease(controller)
    }

    // Last progress and the Trakt STOP, then release the player.
    DisposableEffect(request) {
        PlayerScreenOnDispose(controller, onPosition, request) { action, percent ->
            onProgress(action, percent.toDouble())
        }
    }

    val openExternal: () -> Unit = {
        scope.launch { openExternalPlayer(texts, request, externalActions, consent, externalError) }
    }

    val message = when {
        controller.lib.isFailure -> texts.libMissing
        else -> externalError.value ?: controller.startError ?: controller.reconnectStatus ?: state.error
    }
    val shownMessage = message ?: controller.fallbackOffer?.diagnosis ?: session.toast
    val statsShown = controller.statsVisible && player != null

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (mode == RenderMode.Native) {
            // The native video window hides what Compose draws over it: keep it clear of the bar, the
            // menu, the stats and the message line, and out of the way while a dialog is open.
            val clear = Modifier.fillMaxSize().padding(
                start = if (statsShown) STATS_WIDTH else 0.dp, top = 48.dp,
                end = if (session.menuOpen) 360.dp else 0.dp, bottom = if (shownMessage != null) 48.dp else 0.dp,
            )
            SwingPanel(
                factory = { controller.nativeCanvas },
                modifier = if (consent.value != null || dialogs.intValue > 0) Modifier.size(0.dp) else clear,
            )
        } else {
            player?.softwareRenderer?.let { SoftwareCanvas(it, Modifier.fillMaxSize()) }
        }

        shownMessage?.let {
            Text(
                it,
                color = Color.White,
                // Native output keeps a line free for it below the video.
                modifier = Modifier.align(if (mode == RenderMode.Native) Alignment.BottomCenter else Alignment.Center)
                    .padding(12.dp),
            )
        }

        if (statsShown && player != null) {
            PlayerStatsOverlay(player, mode, texts, Modifier.align(Alignment.TopStart).padding(top = 48.dp).width(STATS_WIDTH))
        }

        // Top bar: back, title, extra buttons, options, external player, mini player.
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().background(Color(0x99000000)).padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TextButton(onClick = onClose) { Text(texts.back, color = Color.White) }
            Column(Modifier.weight(1f)) {
                Text(request.title, color = Color.White, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                val sub = session.nowProgram?.title ?: request.subtitle
                if (sub != null) Text(sub, color = Color.White, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            if (player != null) CompositionLocalProvider(LocalPlayerDialogs provides dialogs) { extraButtons(player) }
            TextButton(onClick = { session.menuOpen = !session.menuOpen }) { Text(texts.pmMenu, color = Color.White) }
            if (controller.fallbackOffer?.offerExternal != false) {
                TextButton(onClick = openExternal) { Text(texts.pmExternal, color = Color.White) }
            }
            TextButton(onClick = { onMinimize((state.positionSec * 1000).toLong()) }) {
                Text(texts.miniPlayer, color = Color.White)
            }
        }

        if (session.menuOpen) {
            val chapters = remember(player, session.trackListRev, state.loaded) { player?.let { readChapters(it) }.orEmpty() }
            Box(
                Modifier.align(Alignment.CenterEnd).width(360.dp).fillMaxHeight().padding(top = 48.dp)
                    .background(MaterialTheme.colorScheme.surface).verticalScroll(rememberScrollState()),
            ) {
                PlayerOptionsMenu(
                    session = session,
                    controller = controller,
                    player = player,
                    chapters = chapters,
                    delayMs = session.audioDelayOverrideMs ?: session.audioDelayBaseMs,
                    texts = texts,
                    ui = PlayerUi(session, playerExtras, channels, zap.value, recall.value, openExternal) {
                        controller.statsVisible = !controller.statsVisible
                    },
                    isLive = request.isLive,
                    nowMs = menuNow.longValue,
                    title = request.title,
                )
            }
        }
    }

    consent.value?.let { ready ->
        ExternalPlayerConsentDialog(
            texts = texts,
            player = ready.player,
            url = ready.url,
            credentialsWarning = ready.credentialsWarning,
            onConfirm = { dontAsk ->
                consent.value = null
                scope.launch { launchReadyExternal(externalActions, ready, dontAsk, texts, externalError) }
            },
            onDismiss = { consent.value = null },
        )
    }
}
