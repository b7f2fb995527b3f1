/*
 * Renders one channel as a 240 dp card in a lazy list slot: the slot index picks a channel from
 * items, and clicking the card passes that channel to onPlayChannel.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Channel
import com.elredex.desktop.app.AppGraph

class ChannelItem(
    private val items: List<Channel>,
    private val onPlayChannel: (Channel) -> Unit,
    private val graph: AppGraph,
    private val nowPlaying: State<*>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val c = items[index]
        // The click lambda is remembered with onPlayChannel and the channel as keys, so a
        // recomposition with the same pair reuses it; nowPlaying.value is read inside the card's
        // content lambda.
        GlassCard(
            modifier = Modifier.width(240.dp),
            onClick = remember(onPlayChannel, c) { { onPlayChannel(c) } },
            shape = MaterialTheme.shapes.medium,
            contentPadding = PaddingValues(C0reTheme.spacing.s),
        ) { ChannelCardContent(c, graph, nowPlaying.value) }
    }

}
