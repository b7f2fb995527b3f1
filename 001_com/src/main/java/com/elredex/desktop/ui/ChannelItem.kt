/*
 * Builds the lazy-list content for one channel row. It reads the channel at the given index from
 * the captured list and passes it to ChannelRow, together with its current EPG program, the shared
 * time and graph, and whether it is selected.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph

class ChannelItem(
    private val `$items`: List<Channel>,
    private val `$now`: Long,
    private val `$graph`: AppGraph,
    private val `$onPlay`: Function1<Channel, Unit>,
    private val `$nowPlaying`: State<Map<String, EpgProgram>>,
    private val `$selected`: MutableState<Channel?>,
) {
    // One row of the channel list: a click selects the channel, a pointer press hands it to onPlay.
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
    ) {
        var ch: Channel = `$items`.get(index)
        // The program is looked up in the nowPlaying map by epgChannelId, so a channel with no
        // epgChannelId, or one absent from the map, gets null.
        var prog: EpgProgram? = ch.epgChannelId?.let(`$nowPlaying`.value::get)
        // A row counts as selected when the selected channel's id equals this one's, so a null
        // selection marks no row. Both handlers are remembered per channel, so recompositions
        // reuse them until the row's channel changes.
        ChannelRow(ch, prog, `$now`, `$selected`.value?.id == ch.id, `$graph`, Modifier
            .clickable(onClick = remember(ch) { { `$selected`.value = ch } })
            .onPointerEvent(PointerEventType.Press, onEvent = remember(`$onPlay`, ch) { { `$onPlay`(ch) } }))
    }
}
