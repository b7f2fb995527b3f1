/*
 * Builds parts of the EPG grid screen from Compose state holders supplied by the caller. A row of
 * chips filters the channels by writing a category id into one MutableState, where -1 means all
 * channels and -2 means favorites. Channels are shown as lazy rows that share one horizontal
 * ScrollState, a map of loaded programs and a detail state holding the chosen channel and program.
 * Closing the detail view and starting playback both clear that detail state, and Shift plus the
 * mouse wheel moves the shared horizontal scroll.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph

/**
 * Thin wrappers over the state holders. Reading .value inside a composable subscribes it to that
 * state, and writing it schedules recomposition of every reader.
 */
private fun categoriesOf(categories: State<List<Category>>): List<Category> = categories.value

internal fun selectedCategoryOf(selectedCategory: MutableState<Long>): Long = selectedCategory.value

internal fun setSelectedCategory(selectedCategory: MutableState<Long>, value: Long) { selectedCategory.value = value }

internal fun channelsOf(channels: State<List<Channel>>): List<Channel> = channels.value

internal fun nowMsOf(nowMs: MutableState<Long>): Long = nowMs.value

private fun setNowMs(nowMs: MutableState<Long>, value: Long) { nowMs.value = value }

private fun detailOf(detail: MutableState<Pair<Channel, EpgProgram>?>): Pair<Channel, EpgProgram>? = detail.value

internal fun setDetail(detail: MutableState<Pair<Channel, EpgProgram>?>, pair: Pair<Channel, EpgProgram>?) { detail.value = pair }

/**
 * Returns the horizontal pixel offset of the current time slot. For example, 95 minutes after
 * windowStart is 5,700,000 ms, which integer division turns into 3 slots, or 5,400,000 ms, before
 * msToDp and the density convert it to pixels.
 */
internal fun nowScrollPx(density: Density, windowStart: Long, nowMs: MutableState<Long>): Int {
    // Snapped down to the start of the current half-hour slot.
    val px = with(density) { msToDp((nowMsOf(nowMs) - windowStart) / 1_800_000L * 1_800_000L).toPx() }
    // If now is before windowStart the offset is clamped to 0 instead of being negative.
    return px.toInt().coerceAtLeast(0)
}

/** Chip id -1 selects all channels. */
@Composable
private fun allChannelsChip(selectedCategory: MutableState<Long>, texts: Texts, scope: LazyItemScope) {
    // The selected flag is recomputed from the shared state on each recomposition, so it follows
    // every change to the chosen id.
    val selected = selectedCategoryOf(selectedCategory) == -1L
    GlassChip(selected, {
        setSelectedCategory(selectedCategory, -1L)
    }, texts.allChannels)
}


/** Chip id -2 selects the favorites. */
@Composable
private fun favoritesChip(selectedCategory: MutableState<Long>, texts: Texts, scope: LazyItemScope) {
    val selected = selectedCategoryOf(selectedCategory) == -2L
    GlassChip(selected, {
        setSelectedCategory(selectedCategory, -2L)
    }, texts.favorites)
}


/**
 * Adds the two fixed chips first, then one chip per category keyed by its id, so chips keep their
 * identity when the list changes.
 */
private fun categoryChips(selectedCategory: MutableState<Long>, texts: Texts, categories: State<List<Category>>, lazyRow: LazyListScope) {
    lazyRow.item {
        allChannelsChip(selectedCategory, texts, this)
    }
    lazyRow.item {
        favoritesChip(selectedCategory, texts, this)
    }
    lazyRow.items(categoriesOf(categories), key = { it.id }) { cat ->
        val selected = selectedCategoryOf(selectedCategory) == cat.id
        GlassChip(selected, {
            setSelectedCategory(selectedCategory, cat.id)
        }, cat.name)
    }
}

@Composable
private fun epgNowLabel(texts: Texts, scope: RowScope) {
    Text(texts.epgNow)
}

/** Shift+wheel scrolls the grid horizontally. */
private fun AwaitPointerEventScope.shiftScrollOnPointer(hState: ScrollState, ev: PointerEvent) {
    if (ev.keyboardModifiers.isShiftPressed) {
        val ch = ev.changes.firstOrNull() ?: return
        // PointerEvent on Desktop exposes scroll deltas via scrollDelta;
        // for non-scroll events it is Offset.Zero, so no-op otherwise.
        val delta = (ch.scrollDelta.x + ch.scrollDelta.y) * 60f
        hState.dispatchRawDelta(delta)
        // Consume so the LazyColumn below doesn't also scroll vertically.
        ev.changes.forEach { it.consume() }
    }
}

/**
 * Every row gets the same hState, so all rows scroll horizontally together. totalWidth is treated
 * as dp for each row's width.
 */
private fun channelRows(channels: State<List<Channel>>, graph: AppGraph, onPlay: (Channel) -> Unit, hState: ScrollState, totalWidth: Float, loaded: SnapshotStateMap<String, List<EpgProgram>>, texts: Texts, windowStart: Long, nowMs: MutableState<Long>, windowEnd: Long, detail: MutableState<Pair<Channel, EpgProgram>?>, lazyColumn: LazyListScope) {
    // Rows are keyed by channel id, and each row's onPlay lambda captures its own channel so the
    // caller receives the right one.
    lazyColumn.items(channelsOf(channels), key = { it.id }) { ch ->
        PerChannelRow(
            channel = ch,
            graph = graph,
            onPlay = { onPlay(ch) },
            hState = hState,
            rowWidth = totalWidth.dp,
            loaded = loaded,
            texts = texts,
            windowStart = windowStart,
            nowMs = nowMs,
            windowEnd = windowEnd,
            detail = detail,
        )
    }
}

@Composable
private fun epgCloseLabel(texts: Texts, scope: RowScope) {
    Text(texts.epgClose)
}

@Composable
private fun closeDetailButton(detail: MutableState<Pair<Channel, EpgProgram>?>, texts: Texts) {
    TextButton(onClick = { setDetail(detail, null) }) {
        epgCloseLabel(texts, this)
    }
}

private fun onPlayClicked(onPlay: (Channel) -> Unit, channel: Channel, detail: MutableState<Pair<Channel, EpgProgram>?>) {
    // The detail is cleared before playback starts, so the detail view is closed no matter what
    // onPlay does.
    setDetail(detail, null)
    onPlay(channel)
}
