/*
 * Renders one program entry as a 260 dp card: the index picks a ChannelProgram from items, and a
 * click plays that entry's channel through onPlayChannel.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Channel
import com.elredex.core.model.ChannelProgram

class ChannelProgramItem(
    private val items: List<ChannelProgram>,
    private val onPlayChannel: (Channel) -> Unit,
    private val now: Long,
    private val texts: Texts,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val e = items[index]
        // The click lambda is remembered with onPlayChannel and the entry as keys; now and texts
        // pass unchanged into ChannelProgramCardContent, whose result is invoked with the card
        // content lambda's receiver.
        GlassCard(
            modifier = Modifier.width(260.dp),
            onClick = remember(onPlayChannel, e) { { onPlayChannel(e.channel) } },
            shape = MaterialTheme.shapes.medium,
            contentPadding = PaddingValues(C0reTheme.spacing.m),
        ) { ChannelProgramCardContent(e, now, texts).invoke(this) }
    }

}
