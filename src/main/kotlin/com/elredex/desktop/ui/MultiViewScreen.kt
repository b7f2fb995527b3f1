/*
 * Shows up to four channels at once in a 2x2 grid, each tile backed by its own player opened
 * through LibMpv, with only the focused tile unmuted. The screen composable owns the slot list,
 * the focused, maximized and picking indices, and an array of per-slot load jobs; tiles and the
 * picker dialog only report taps back through callbacks that change that state. assign and release
 * are the only functions here that replace a slot: assign calls release first, then launches a
 * coroutine that resolves the stream, opens a player on the IO dispatcher and publishes it only if
 * its job is still the slot's current one. Every player close in this file runs on closeScope, so
 * it never blocks the UI and outlives the screen's own coroutine scope.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.OnVideoColors
import com.elredex.core.model.Channel
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.Playback
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.PlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/** Number of simultaneous players in the 2x2 grid. */
private const val SLOT_COUNT = 4

/**
 * Scope for closing players off the UI thread, independent of the screen's
 * lifetime.
 */
private val closeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Cap on how many channels the per-slot picker lists at once. */
private const val MAX_LIST = 300

/**
 * Multi-view: up to four independent libmpv players in a 2x2 grid, one of
 * which (the focused tile) is audible. The audio focus follows clicks,
 * the 1..4 keys, or double-click maximization.
 *
 * Streams are resolved through [Playback].
 */
@Composable
fun MultiViewScreen(
    graph: AppGraph,
    lib: Result<LibMpv>,
    texts: Texts,
    initial: List<Channel>,
    onClose: () -> Unit,
) {
    // One Slot per tile; null = empty tile (shows the add button).
    val slots = remember { mutableStateListOf<Slot?>(null, null, null, null) }
    // Index into slots, 0..3; it drives both the highlighted border and which player is left
    // unmuted.
    val focused = remember { mutableStateOf(0) }
    // Index of the tile shown over the whole grid area, or null for the 2x2 view.
    val maximized = remember { mutableStateOf<Int?>(null) }
    // Index of the tile whose picker is open; while it is non-null the key handler below passes
    // every key through.
    val picking = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on graph, so a different AppGraph gets a fresh Playback.
    val playback = remember(graph) { Playback(graph) }
    val focusRequester = remember { FocusRequester() }
    // Plain array, not Compose state: assign stores each slot's current job here, and the load
    // coroutine compares identity against it to detect that it was superseded.
    val loadJobs = remember { arrayOfNulls<Job>(SLOT_COUNT) }

    // Seed the tiles from the channels passed in.
    LaunchedEffect(Unit) {
        // With six channels passed in, only the first four fill tiles 0..3; with two, tiles 2 and
        // 3 stay empty. Each assign launches its own coroutine, so the tiles load in parallel.
        initial.take(SLOT_COUNT).forEachIndexed { i, channel ->
            assign(scope, loadJobs, slots, lib, texts, playback, focused, i, channel)
        }
        // Gives the Column keyboard focus so 1..4, Enter and Escape work without clicking first.
        focusRequester.requestFocus()
    }

    // Keep exactly one tile audible: mute all but the focused one.
    LaunchedEffect(focused.value) {
        // Reruns on every focus change; tiles still loading have no player and are skipped, which
        // is why assign sets mute itself when it publishes a player.
        slots.forEachIndexed { i, slot ->
            slot?.player?.setProperty("mute", if (i == focused.value) "no" else "yes")
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Cancelling does not stop an open already in progress (it runs NonCancellable); that
            // coroutine then finds its job inactive and closes the player it produced.
            loadJobs.forEach { it?.cancel() }
            // Only players already published in slots are closed here; each close is wrapped in
            // runCatching so one failure does not affect the others.
            slots.forEach { slot -> slot?.player?.let { p -> closeScope.launch { runCatching { p.close() } } } }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || picking.value != null) return@onPreviewKeyEvent false
                when (e.key) {
                    Key.Escape -> {
                        // Escape first leaves the maximized view; only a second Escape closes the
                        // screen.
                        if (maximized.value != null) maximized.value = null else onClose()
                        true
                    }
                    Key.Enter, Key.NumPadEnter -> {
                        // Enter toggles maximization of whichever tile is focused.
                        maximized.value = if (maximized.value != null) null else focused.value
                        true
                    }
                    // Number keys only move focus; the effect on focused.value then swaps which
                    // player is muted.
                    Key.One -> { focused.value = 0; true }
                    Key.Two -> { focused.value = 1; true }
                    Key.Three -> { focused.value = 2; true }
                    Key.Four -> { focused.value = 3; true }
                    else -> false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header bar: back, title, and the hint.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) {
                Text("← ${texts.back}", color = OnVideoColors.content)
            }
            Text(
                texts.multiView,
                color = OnVideoColors.content,
                style = MaterialTheme.typography.titleMedium,
            )
            // Weighted spacer that pushes the hint to the right edge of the header.
            Box(Modifier.weight(1f))
            Text(
                texts.multiViewHint,
                color = OnVideoColors.contentSecondary,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The grid. Maximized = a single full-area tile.
        val max = maximized.value
        // Only the maximized tile is composed; the other slots keep their players and loads, they
        // are just not drawn.
        if (max != null) {
            Tile(
                index = max,
                slot = slots[max],
                focused = focused.value == max,
                texts = texts,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                onFocus = { focused.value = max },
                onToggleMax = { focused.value = max; maximized.value = if (maximized.value == null) max else null },
                onPick = { picking.value = max },
                onRemove = { release(slots, loadJobs, max) },
            )
        } else {
            // Row-major numbering: row 1, col 0 gives i = 2, so keys 1 and 2 map to the top row
            // and 3 and 4 to the bottom.
            for (row in 0 until 2) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    for (col in 0 until 2) {
                        val i = row * 2 + col
                        Tile(
                            index = i,
                            slot = slots[i],
                            focused = focused.value == i,
                            texts = texts,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize(),
                            onFocus = { focused.value = i },
                            onToggleMax = { focused.value = i; maximized.value = if (maximized.value == null) i else null },
                            onPick = { picking.value = i },
                            onRemove = { release(slots, loadJobs, i) },
                        )
                    }
                }
                // 2 dp gap between the rows, matching the spacedBy gap between columns.
                if (row == 0) Box(Modifier.height(2.dp))
            }
        }
    }

    // Per-slot channel picker.
    val pickFor = picking.value
    if (pickFor != null) {
        // The dialog closes before assign runs, and focus moves to the tile being filled, so the
        // new player is published unmuted.
        ChannelPickerDialog(
            graph = graph,
            texts = texts,
            onDismiss = { picking.value = null },
            onPick = { channel ->
                picking.value = null
                focused.value = pickFor
                assign(scope, loadJobs, slots, lib, texts, playback, focused, pickFor, channel)
            },
        )
    }
}

/** One grid tile: video surface + overlay chrome (label, buttons, spinner/message). */
@Composable
private fun Tile(
    index: Int,
    slot: Slot?,
    focused: Boolean,
    texts: Texts,
    modifier: Modifier,
    onFocus: () -> Unit,
    onToggleMax: () -> Unit,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    // Null for empty tiles and for tiles that hold only an error message.
    val player = slot?.player
    // Fall back to a stable default (NOT a fresh StateFlow per frame) so the
    // collection doesn't resubscribe every recomposition while the tile idles.
    val state by (player?.state ?: remember(player) { MutableStateFlow(PlayerState()) }).collectAsState()
    // The focused tile gets the primary-colour border; the others use the track colour.
    val border = if (focused) MaterialTheme.colorScheme.primary else OnVideoColors.progressTrack
    Box(
        modifier = modifier
            .background(Color(0xFF0A0A0A))
            .border(2.dp, border)
            .pointerInput(index) {
                detectTapGestures(
                    onTap = { onFocus() },
                    onDoubleTap = { onToggleMax() },
                )
            },
    ) {
        // An empty tile shows only the add button; return@Box skips the video, overlay and top
        // bar.
        if (slot == null) {
            // Empty tile: add-channel affordance.
            TextButton(onClick = onPick, modifier = Modifier.align(Alignment.Center)) {
                Text("+  ${texts.addChannel}", color = OnVideoColors.accent)
            }
            return@Box
        }
        // The video frame.
        player?.softwareRenderer?.let { renderer ->
            SoftwareCanvas(renderer, Modifier.fillMaxSize())
        }
        // Loading / error overlay.
        val error = slot.error ?: state.error
        when {
            error != null -> Text(
                error,
                modifier = Modifier.align(Alignment.Center).padding(8.dp),
                color = MaterialTheme.colorScheme.error,
            )
            // The spinner shows only while a player exists and is either buffering or not yet
            // loaded.
            player != null && (state.buffering || !state.loaded) ->
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = OnVideoColors.accent,
                )
        }
        // Top bar: channel label + pick/remove controls.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(OnVideoColors.scrim),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For tile index 2 while it is focused, this reads "3  <channel name>  🔊".
            Text(
                "${index + 1}  ${slot.channel.name}${if (focused) "  🔊" else ""}",
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                color = OnVideoColors.content,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Reopens the picker for this tile; picking a channel replaces the current one through
            // assign.
            TextButton(onClick = onPick) {
                Text("↻", color = OnVideoColors.contentSecondary)
            }
            // Empties the tile through release, which also cancels any load and closes the player.
            TextButton(onClick = onRemove) {
                Text("✕", color = OnVideoColors.contentSecondary)
            }
        }
    }
}

/**
 * Channel picker for a tile, listing the visible live channels filtered by
 * name.
 */
@Composable
private fun ChannelPickerDialog(
    graph: AppGraph,
    texts: Texts,
    onDismiss: () -> Unit,
    onPick: (Channel) -> Unit,
) {
    // Starts from an empty list, so the dialog shows the no-channels text until the flow first
    // emits.
    val channels by graph.live.visibleChannels().collectAsState(emptyList())
    var query by remember { mutableStateOf("") }
    val filtered = remember(channels, query) {
        // A blank query lists every channel; otherwise it matches a case-insensitive substring of
        // the name, and the MAX_LIST cap applies after filtering.
        val trimmed = query.trim()
        (if (trimmed.isEmpty()) channels else channels.filter { it.name.contains(trimmed, ignoreCase = true) })
            .take(MAX_LIST)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(texts.cancel) } },
        title = { Text(texts.chooseChannel) },
        text = {
            Column {
                GlassTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = texts.filter,
                    leadingIcon = C0reIcons.search,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (filtered.isEmpty()) {
                    Text(
                        texts.noChannelsFound,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                } else {
                    LazyColumn(modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)) {
                        // Items are keyed by channel id, and LazyColumn requires those keys to be
                        // unique within the list.
                        items(filtered, key = { it.id }) { channel ->
                            ListItem(
                                headlineContent = { Text(channel.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                modifier = Modifier.clickable { onPick(channel) },
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * Assign [channel] to tile [index]: cancel any in-flight load for that slot,
 * tear down its previous player, then resolve + open the new stream. The
 * open checks its own liveness so a superseded/removed slot cleanly tears
 * down the player it produced instead of leaking a libmpv instance.
 */
private fun assign(
    scope: CoroutineScope,
    loadJobs: Array<Job?>,
    slots: MutableList<Slot?>,
    lib: Result<LibMpv>,
    texts: Texts,
    playback: Playback,
    focused: MutableState<Int>,
    index: Int,
    channel: Channel,
) {
    // Cancels any earlier load for this slot and closes its old player; the slot stays null until
    // this coroutine writes it.
    release(slots, loadJobs, index)
    // lateinit lets the coroutine body refer to its own Job; the body first reads it after the IO
    // open, by which time launch has returned and job is set.
    lateinit var job: Job
    job = scope.launch {
        // Without the native library the tile keeps the channel name and shows the libMissing text
        // instead of a player.
        val mpv = lib.getOrNull()
        if (mpv == null) {
            slots[index] = Slot(channel, null, texts.libMissing)
            return@launch
        }
        // A null request means the channel could not be resolved, shown as the resolve-failed
        // text.
        val request = playback.forChannel(channel)
        if (request == null) {
            slots[index] = Slot(channel, null, texts.multiViewResolveFailed)
            return@launch
        }
        // NonCancellable: the open runs to completion even if the load is cancelled.
        val opened = withContext(NonCancellable) {
            withContext(Dispatchers.IO) { openPlayer(mpv, index) }
        }
        val player = opened.getOrNull()
        // Both checks are needed: isActive turns false after release or disposal, and the identity
        // check catches a newer assign. Example: pick A, then B before A opens; A's open
        // completes, sees B's job in loadJobs and closes its own player.
        if (job.isActive && loadJobs[index] === job) {
            if (player == null) {
                // A failed open shows the exception's message, falling back to the resolve-failed
                // text when it has none.
                slots[index] = Slot(
                    channel,
                    null,
                    opened.exceptionOrNull()?.message ?: texts.multiViewResolveFailed,
                )
                return@launch
            }
            // Keep tiles other than tile 0 cheap: cap them to 540p (aspect
            // preserved) and skip the loop filter.
            if (index > 0) {
                // The comma inside min is backslash-escaped so it is not read as a filter
                // separator; scale=-2 keeps the aspect with an even width, so a 1920x1080 source
                // becomes 960x540 and a 480p source is left as is.
                player.setProperty("vf", "lavfi=[scale=-2:min(ih\\,540)]")
                player.setProperty("vd-lavc-skiploopfilter", "all")
            }
            // Audible only on the focused tile.
            player.setProperty("mute", if (index == focused.value) "no" else "yes")
            // The slot is published before load starts, so the tile's spinner follows the player's
            // loading and buffering state.
            slots[index] = Slot(channel, player, null)
            player.load(request.url, request.userAgent, request.referrer, 0.0)
        } else {
            // This load was superseded or the screen is gone, so the player it opened is closed
            // off the UI thread.
            player?.let { p -> closeScope.launch { runCatching { p.close() } } }
        }
    }
    // Stored right after launch returns; the identity check inside the coroutine relies on this
    // being the slot's current job.
    loadJobs[index] = job
}

/** Cancel a slot's load and tear down its player, leaving the tile empty. */
internal fun release(slots: MutableList<Slot?>, loadJobs: Array<Job?>, index: Int) {
    // Cancelling a finished or absent job is harmless, so releasing an empty slot does nothing
    // visible.
    loadJobs[index]?.cancel()
    loadJobs[index] = null
    val player = slots[index]?.player
    // The slot is cleared before the close is launched, so the tile stops using the player before
    // it is closed.
    slots[index] = null
    player?.let { p -> closeScope.launch { runCatching { p.close() } } }
}
