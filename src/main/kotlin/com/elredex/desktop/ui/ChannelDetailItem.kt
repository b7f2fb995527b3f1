/*
 * Draws one programme-guide entry for a lazy list slot. It looks up the entry by index and decides
 * from a fixed timestamp whether the entry counts as live. That live flag then drives the badge,
 * the time colour, the title weight and whether the description is shown.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.LiveBadge
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.EpgProgram

/**
 * Implements the lazy item content function type directly, so an instance can be passed where an
 * item lambda is expected; the list and the timestamp stay fixed for the object's lifetime.
 */
internal class ChannelDetailItem(
    private val items: List<Any?>,
    private val now: Long,
    private val texts: Texts,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be an EpgProgram; a null or any other type fails this cast with an
        // exception.
        val program = items[index] as EpgProgram
        // Only the start is compared: with now = 1500, a programme starting at 1000 is live and
        // one starting at 2000 is not.
        val live = program.startMs <= now
        Column {
            Row(
                horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (live) LiveBadge(Modifier, texts.nowPlaying, false)
                Text(
                    text = "${clockTime(program.startMs)}–${clockTime(program.endMs)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (live) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Text(
                text = program.title,
                fontWeight = if (live) FontWeight.SemiBold else FontWeight.Normal
            )
            // The description appears only for live entries whose description is non-null, capped
            // at six lines and ellipsized.
            program.description?.takeIf { live }?.let { description ->
                Spacer(Modifier.height(4.dp))
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
