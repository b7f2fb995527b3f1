/*
 * Builds a channel-by-time programme guide: category chips pick the channel list, each channel
 * gets a row whose programme blocks are placed on a fixed 26-hour window that starts two to two
 * and a half hours before the screen opened, and clicking a block opens a dialog to play the
 * channel or toggle a reminder. One horizontal ScrollState is shared by the time header, every row
 * and each block's sticky title, so all of them move together. Guide data is fetched lazily into a
 * state map as rows come into view, and a 30-second tick moves the now line and the airing
 * highlights.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.elredex.core.database.repository.ReminderFailure
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch





/**
 * Sentinel kept in selectedCategory next to real category ids; the when below checks it before
 * treating the value as a category id.
 */
private const val ALL = -1L

/**
 * Second sentinel, selecting the favourites flow instead of a category.
 */
private const val FAVORITES = -2L

/**
 * One half-hour slot: the window start is floored to it and the header puts one label per slot.
 */
private const val SLOT_MS = 30 * 60_000L

/**
 * Lead time before now, so the recent past stays in the grid.
 */
private const val BEFORE_MS = 2 * 60 * 60_000L

/**
 * Span after the window start; with the lead time the window is 26 hours wide.
 */
private const val AFTER_MS = 24 * 60 * 60_000L

/**
 * Time scale of the grid: a 30-minute slot is 120dp wide and an hour 240dp.
 */
private val DP_PER_MIN = 4.dp

/**
 * Height shared by channel cells, programme rows and the default now line.
 */
internal val ROW_HEIGHT = 56.dp

/**
 * The header puts a spacer of the same width in front of the time labels, so the labels line up
 * with the programme blocks.
 */
private val CHANNEL_WIDTH = 190.dp

/**
 * Rows past the last visible one whose guide data is fetched ahead of scrolling.
 */
private const val PRELOAD_ROWS = 6

/**
 * Float division keeps partial minutes: 90 seconds is 1.5 minutes, or 6dp. Nothing is clamped, so
 * a negative span gives a negative width.
 */
private fun msToDp(ms: Long): Dp = DP_PER_MIN * (ms / 60_000f)

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun EpgGridScreen(graph: AppGraph, texts: Texts, onPlay: (Channel) -> Unit) {
    // The null initial value marks the hidden set as not loaded yet, which differs from an empty
    // set.
    val hiddenCats by
        remember { hiddenCategoryIds(graph) }.collectAsState(initial = null)
    val hidden = hiddenCats ?: emptySet()
    val allCategories by
        remember { graph.live.categories(ContentKind.LIVE) }.collectAsState(initial = emptyList())
    val categories =
        remember(allCategories, hiddenCats) {
            // While the hidden ids are unknown, no chips are shown, so a hidden category never
            // shows up briefly.
            if (hiddenCats == null) emptyList() else allCategories.filterNot { it.id in hidden }
        }
    // rememberSaveable keeps the chosen chip when saved state is restored.
    var selectedCategory by rememberSaveable { mutableStateOf(ALL) }
    // Keyed on the selection, so each chip change builds and collects a new channel flow.
    val channels by
        remember(selectedCategory) {
                when (selectedCategory) {
                    ALL -> graph.live.visibleChannels()
                    FAVORITES -> graph.live.favorites()
                    else -> graph.live.channels(selectedCategory)
                }
            }
            .collectAsState(initial = emptyList())
    // While hidden ids are unknown this list is empty, so the empty hint shows until they arrive;
    // an empty hidden set skips the filtering.
    val visibleChannels =
        remember(channels, hiddenCats) {
            when {
                hiddenCats == null -> emptyList()
                hidden.isEmpty() -> channels
                else -> channels.filterNot { it.categoryId in hidden }
            }
        }
    // If the selected category becomes hidden, the selection falls back to all channels.
    LaunchedEffect(hidden, selectedCategory) {
        if (selectedCategory in hidden) selectedCategory = ALL
    }

    // Refreshed every 30 seconds; it moves the now line, the airing styling and the dialog's
    // choice of buttons, but never the window.
    var nowMs by remember { mutableStateOf(graph.clock.nowMs()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowMs = graph.clock.nowMs()
        }
    }
    // Computed once per screen: integer division floors now minus two hours to a multiple of
    // SLOT_MS since the epoch, so a value 17 minutes past a slot boundary is pulled back 17
    // minutes.
    val windowStart = remember { (graph.clock.nowMs() - BEFORE_MS) / SLOT_MS * SLOT_MS }
    val windowEnd = windowStart + BEFORE_MS + AFTER_MS
    // 26 hours at 4dp a minute gives 6240dp of scrollable width.
    val totalWidth = msToDp(windowEnd - windowStart)

    val hState = rememberScrollState()
    val vState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Horizontal scroll offset that brings "now" into view.
    fun nowScrollPx(): Int = with(density) {
        val px = msToDp(nowMs - windowStart).toPx()
        max(0f, px - 200.dp.toPx()).toInt()
    }

    // Keyed by streamId, and rebuilt whenever the channel list changes, so switching categories
    // starts with no loaded rows.
    val loaded = remember(visibleChannels) { mutableStateMapOf<String, List<EpgProgram>>() }
    // A non-null pair opens the detail dialog for that channel and programme.
    var detail by remember { mutableStateOf<Pair<Channel, EpgProgram>?>(null) }

    // Initial center on "now".
    LaunchedEffect(Unit) {
        // Waits until the content is wider than the viewport; before that, scrollTo would be
        // clamped to 0.
        snapshotFlow { hState.maxValue }.first { it > 0 }
        hState.scrollTo(nowScrollPx())
    }
    // Load EPG for the visible rows plus a preload buffer; restarts when the channel list changes.
    LaunchedEffect(visibleChannels) {
        // snapshotFlow emits only when the first or last visible index changes, so plain
        // recompositions trigger no new fetches.
        snapshotFlow {
                val info = vState.layoutInfo.visibleItemsInfo
                (info.firstOrNull()?.index ?: 0) to (info.lastOrNull()?.index ?: 0)
            }
            .collect { (first, last) ->
                val rows =
                    visibleChannels.subList(
                        first.coerceIn(0, visibleChannels.size),
                        (last + PRELOAD_ROWS).coerceAtMost(visibleChannels.size),
                    )
                // With rows 10 to 18 visible out of 50, rows 10 to 23 are checked; coerceIn and
                // coerceAtMost keep both subList bounds within the list size.
                for (ch in rows) {
                    if (loaded[ch.streamId] == null) {
                        // Only the first emission of the guide flow is stored. The launch runs in
                        // the effect's scope, so it is cancelled when the channel list changes,
                        // and writing to the state map recomposes that row.
                        launch { loaded[ch.streamId] = graph.live.epg(ch.streamId, limit = 200).first() }
                    }
                }
            }
    }

    Column(modifier = Modifier.fillMaxSize().padding(C0reTheme.spacing.m)) {
        // Category bar + "now" jump button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            LazyRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
            ) {
                item {
                    FilterChip(selected = selectedCategory == ALL, onClick = { selectedCategory = ALL }, label = { Text(texts.allChannels) })
                }
                // Favorites pinned between "All" and the real categories.
                item {
                    FilterChip(selected = selectedCategory == FAVORITES, onClick = { selectedCategory = FAVORITES }, label = { Text(texts.favorites) })
                }
                // Keyed by category id so chip state follows its category when the list changes.
                items(categories, key = { it.id }) { cat ->
                    FilterChip(selected = selectedCategory == cat.id, onClick = { selectedCategory = cat.id }, label = { Text(cat.displayName) })
                }
            }
            // Animates to the same offset as the initial scroll, using the current nowMs.
            GlassButton(
                onClick = { scope.launch { hState.animateScrollTo(nowScrollPx()) } },
                modifier = Modifier.padding(start = C0reTheme.spacing.s),
                style = GlassButtonStyle.Secondary,
            ) {
                Text(texts.epgNow)
            }
        }

        // This hint also shows while the hidden category ids are still loading.
        if (visibleChannels.isEmpty()) {
            EmptyHint(texts.epgNoChannels)
        } else {
            // The Initial pass sees wheel events before the children do; the change is consumed so
            // later passes get it already marked as handled.
            Column(modifier = Modifier.fillMaxSize().padding(top = 8.dp)
                // Translate vertical wheel scrolling into the horizontal time axis.
                .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
                    val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                    if (dy != 0f) {
                        // One wheel unit becomes 80 pixels along the time axis; dispatchRawDelta
                        // applies it at once, with no animation, within the scroll bounds.
                        hState.dispatchRawDelta(dy * 80f)
                        event.changes.firstOrNull()?.consume()
                    }
                },) {
                // Fixed time header + same horizontal scroll as the rows.
                Row(verticalAlignment = Alignment.Top) {
                    // Blank space the width of the channel column, so the time labels start above
                    // the first programme column.
                    Box(modifier = Modifier.width(CHANNEL_WIDTH))
                    // Shares hState with every row, so the header scrolls in step with the grid.
                    Box(modifier = Modifier.weight(1f).horizontalScroll(hState)) {
                        Box(modifier = Modifier.width(totalWidth).height(28.dp)) {
                            var t = windowStart
                            // windowStart is already on a slot boundary, so this draws 52 labels,
                            // one per half hour.
                            while (t < windowEnd) {
                                Text(
                                    text = clockTime(t),
                                    modifier = Modifier.offset(x = msToDp(t - windowStart)).padding(start = 4.dp, top = 4.dp),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                t += SLOT_MS
                            }
                            // A shorter now line, sized to the 28dp header.
                            NowLine(nowMs, windowStart, headerHeight = 28.dp)
                        }
                    }
                }
                LazyColumn(state = vState, modifier = Modifier.fillMaxSize()) {
                    // Keyed by channel id so rows keep their state when the list is reordered or
                    // filtered.
                    items(visibleChannels, key = { it.id }) { ch ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ChannelCell(graph, ch) { onPlay(ch) }
                            Box(modifier = Modifier.weight(1f).horizontalScroll(hState)) {
                                Box(modifier = Modifier.width(totalWidth).height(ROW_HEIGHT)) {
                                    // An empty list covers both a fetch still in flight and a
                                    // channel with no guide data.
                                    val programs = loaded[ch.streamId].orEmpty()
                                    if (programs.isEmpty()) {
                                        Text(
                                            text = texts.epgNoProgram,
                                            style = MaterialTheme.typography.labelMedium,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            modifier = Modifier.padding(start = 8.dp, top = 12.dp),
                                        )
                                    } else {
                                        programs.forEach { p ->
                                            // Skip entirely (not just the draw) anything outside the
                                            // window. msToDp() is unbounded, so very long EPG spans
                                            // would otherwise build huge numbers of blocks.
                                            if (p.endMs <= windowStart || p.startMs >= windowEnd) return@forEach
                                            // ProgramBlock clips itself to the window.
                                            ProgramBlock(p, nowMs, windowStart, windowEnd, hState) { detail = ch to p }
                                        }
                                    }
                                    // Drawn after the blocks, so the now line lies on top of them.
                                    NowLine(nowMs, windowStart)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Program detail dialog, opened by clicking a block.
    val (dCh, dProg) = detail ?: return
    // A programme on air shows Play and Close; one that is not on air gets the open and reminder
    // wording.
    val airing = dProg.isAiringAt(nowMs)
    // Strictly after now, so a programme that starts this millisecond is not upcoming.
    val upcoming = dProg.startMs > nowMs
    // Starts false, so the reminder button stays hidden until preferences emit.
    val remindersOn by
        remember { graph.preferences.preferences.map { it.remindersEnabled } }.collectAsState(initial = false)
    // Keyed on the programme id, so opening another programme builds a new lookup.
    val hasReminder by
        remember(dProg.id) { graph.reminders.programIdsWithReminder().map { dProg.id in it } }.collectAsState(initial = false)
    // The text for a reminder that could not be scheduled.
    fun reminderFailMessage(reason: ReminderFailure): String = when (reason) {
        // The only failure case is a programme that has already started.
        ReminderFailure.ALREADY_STARTED -> texts.reminderAlreadyStarted
    }
    AlertDialog(
        onDismissRequest = { detail = null },
        title = {
            Column {
                // A blank title is left out, and the time range then takes the title's place.
                if (dProg.title.isNotBlank()) Text(dProg.title)
                Row {
                    // Under a title the time range uses the smaller body style; without one it
                    // uses the dialog's title style.
                    if (dProg.title.isNotBlank()) {
                        Text(
                            text = "${clockTime(dProg.startMs)} – ${clockTime(dProg.endMs)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Text(text = "${clockTime(dProg.startMs)} – ${clockTime(dProg.endMs)}")
                    }
                }
            }
        },
        text = {
            Text(dProg.description?.takeIf { it.isNotBlank() } ?: texts.epgNoDescription)
        },
        confirmButton = {
            Row {
                // Always plays the live channel, even for a programme that has not started; only
                // the label changes.
                GlassButton(
                    onClick = {
                        detail = null
                        onPlay(dCh)
                    },
                    style = GlassButtonStyle.Accent,
                ) { Text(if (airing) texts.epgPlay else texts.reminderOpen) }
            }
        },
        dismissButton =
            if (airing) {
                {
                    // While airing, the second button only closes the dialog.
                    GlassButton(onClick = { detail = null }, style = GlassButtonStyle.Secondary) { Text(texts.epgClose) }
                }
            } else if (upcoming && remindersOn) {
                {
                    // Shown only for upcoming programmes while reminders are on; it toggles by
                    // hasReminder as read at click time.
                    GlassButton(
                        onClick = {
                            val p = dProg
                            scope.launch {
                                if (hasReminder) {
                                    graph.reminders.cancelReminder(p.id)
                                } else {
                                    // A null result means the reminder was scheduled; a failure
                                    // reason goes to a notice, and force = true shows it
                                    // regardless of the reminder setting.
                                    val reason = graph.reminders.scheduleReminder(dCh, p)
                                    if (reason != null) {
                                        graph.notifications.notify(
                                            channelName = dCh.name,
                                            programTitle = p.title,
                                            message = reminderFailMessage(reason),
                                            force = true,
                                        )
                                    }
                                }
                            }
                        },
                        style = if (hasReminder) GlassButtonStyle.Secondary else GlassButtonStyle.Accent,
                    ) {
                        Text(if (hasReminder) texts.reminderRemove else texts.reminderSet)
                    }
                }
            } else {
                // Past programmes, or any programme while reminders are off, get no second button;
                // the dialog then closes through onDismissRequest.
                null
            },
    )
}

// nowMs pixel offset within the grid window, rounded down to its half-hour slot
internal fun nowScrollPx(density: Density, windowStart: Long, nowMs: MutableState<Long>): Int = with(density) {
    // Floors the elapsed time to whole slots: 2h17m (8,220,000 ms) becomes 4 slots, or 120
    // minutes, which is 480dp before conversion to pixels.
    val elapsedMs = nowMs.value - windowStart
    val slotSteps = (elapsedMs / 1_800_000L)
    val slotMs = slotSteps * 1_800_000L
    // Times before the window give a negative offset, which is clamped to 0.
    msToDp(slotMs).toPx().toInt().coerceAtLeast(0)
}

/** Horizontal offset of [nowMs] within the grid, never left of the window start. */
internal fun nowOffset(nowMs: Long, windowStart: Long) =
    msToDp((nowMs - windowStart).coerceAtLeast(0))

/**
 * A 2dp bar in the primary colour. nowOffset clamps it to the left edge when now is before the
 * window, but nothing holds it back past the window's end.
 */
@Composable
internal fun NowLine(nowMs: Long, windowStart: Long, headerHeight: Dp = ROW_HEIGHT) {
    Box(
        modifier =
            Modifier
                .offset(x = nowOffset(nowMs, windowStart))
                .width(2.dp)
                .height(headerHeight)
                .background(MaterialTheme.colorScheme.primary),
    )
}

@Composable
internal fun ChannelCell(
    graph: AppGraph,
    channel: Channel,
    onClick: () -> Unit,
) {
    // Modifier order matters: the end padding sits outside the background and click area, leaving
    // a 4dp gap inside the 190dp width. The 6dp padding after clickable insets the content while
    // keeping its edges clickable.
    Row(
        modifier =
            Modifier
                .width(CHANNEL_WIDTH)
                .height(ROW_HEIGHT)
                .padding(end = 4.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceContainerLow,
                    MaterialTheme.shapes.medium,
                ).clickable(onClick = onClick)
                .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 28dp width keeps logos aligned whether or not a channel has a number.
        Text(
            text = channel.number?.toString() ?: "",
            modifier = Modifier.width(28.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        RemoteImage(
            url = channel.logoUrl,
            resolver = graph.contentResolver,
            modifier = Modifier.size(36.dp),
            contentScale = ContentScale.Fit,
            placeholder = channel.name.take(2),
        )
        // Up to two lines, so long names wrap once before they are ellipsized.
        Text(
            channel.name,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Draws one program's bar in the guide grid, positioned by its start and end
// times within the visible window.
@Composable
internal fun ProgramBlock(
    p: EpgProgram,
    nowMs: Long,
    windowStart: Long,
    windowEnd: Long,
    scroll: ScrollState,
    onClick: () -> Unit,
) {
    // Clamps the block to the window; a programme that started before the window begins at its
    // left edge.
    val start = p.startMs.coerceAtLeast(windowStart)
    val end = p.endMs.coerceAtMost(windowEnd)
    // Nothing is drawn for a span of zero or less, as with a zero-length programme.
    if (end <= start) return
    val airing = p.isAiringAt(nowMs)
    val bg = if (airing) MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
    else MaterialTheme.colorScheme.surfaceContainerLow
    val fg = if (airing) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
    // Block's left position in pixels and how far its content may shift right;
    // both feed the sticky content offset below.
    val density = LocalDensity.current
    // The same left offset as the Box in pixels, so it can be compared with scroll.value in
    // content coordinates.
    val leftPx = with(density) { msToDp(start - windowStart).roundToPx() }
    // A 2dp gap separates neighbouring blocks: a 30-minute programme at 120dp becomes 118dp, and
    // the width never goes below 2dp.
    val widthDp = (msToDp(end - start) - 2.dp).coerceAtLeast(2.dp)
    // Leaves at least 72dp of room for the text: a 118dp block may shift its content by up to
    // 46dp, and a block of 74dp or less never shifts.
    val maxInsetPx = with(density) {
        (widthDp - 72.dp).coerceAtLeast(0.dp).roundToPx()
    }
    Box(
        modifier = Modifier
            .offset(x = msToDp(start - windowStart))
            .width(widthDp)
            .height(ROW_HEIGHT - 2.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(bg)
            .clickable(onClick = onClick),
    ) {
        // The offset lambda reads scroll.value during placement, so scrolling moves the title
        // without recomposing. With leftPx 500 and scroll 620 the shift is 120 pixels, capped at
        // maxInsetPx.
        Column(
            modifier = Modifier
                // Sticky: shift the content right by however far past the screen's left edge
                // the block has scrolled, but never more than maxInsetPx.
                .offset(
                    remember<Density.() -> IntOffset>(scroll, leftPx, maxInsetPx) {
                        { IntOffset((scroll.value - leftPx).coerceIn(0, maxInsetPx), 0) }
                    },
                )
                .padding(horizontal = 6.dp, vertical = 4.dp),
        ) {
            // Airing programmes are shown bold in the onSurface colour; the others use the normal
            // weight and onSurfaceVariant.
            Text(
                p.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (airing) FontWeight.Bold else FontWeight.Normal,
                color = fg,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shows the programme's real times, not the clamped ones, so a programme that started
            // before the window shows its true start.
            Text(
                "${clockTime(p.startMs)} – ${clockTime(p.endMs)}",
                maxLines = 1,
                color = fg,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
