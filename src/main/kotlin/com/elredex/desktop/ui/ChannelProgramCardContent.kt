/*
 * Renders a program card's body as two text lines, the title and a channel-and-times line, plus a
 * now-playing label when the program is airing at the given time.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.elredex.core.model.ChannelProgram

internal class ChannelProgramCardContent(
  private val entry: ChannelProgram,
  private val now: Long,
  private val texts: Texts,
) {
  @Composable
  public fun invoke(glassCard: ColumnScope) {
    Text(
            text = entry.program.title,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    Text(
            text = "${entry.channel.name} · ${clockTime(entry.program.startMs)} – ${clockTime(entry.program.endMs)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    // The now value is fixed when the object is built, so the label reflects that instant only.
    if (entry.program.isAiringAt(now)) {
      Text(
                text = texts.nowPlaying,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
    }
  }
}
