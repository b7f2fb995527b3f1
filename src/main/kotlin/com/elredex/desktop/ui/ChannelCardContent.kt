/*
 * Renders a channel card's body: the channel logo, or the first two characters of its name while
 * no logo is shown, beside the channel name and, when the guide has an entry for it, the title of
 * the programme now on. The programme is found through the channel's epgChannelId in the shared
 * nowPlaying map.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph

private class ChannelCardContent(
  private val channel: Channel,
  private val graph: AppGraph,
  private val nowPlaying: State<Map<String, EpgProgram>>,
) {
  @Composable
  public fun invoke(glassCard: ColumnScope) {
    Row(
            horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
      val logoUrl = channel.logoUrl
      val contentResolver = graph.contentResolver
      // take(2) gives the whole name when it is shorter than two characters, and an empty
      // placeholder for an empty name.
      RemoteImage(
              url = logoUrl,
              resolver = contentResolver,
              contentScale = ContentScale.Fit,
              modifier = Modifier.size(44.dp),
              placeholder = channel.name.take(2),
          )
      // weight(1f) gives the text column the width left after the 44dp logo and the spacing, so
      // long names ellipsize instead of overflowing the row.
      Column(
              modifier = Modifier.weight(1f),
              horizontalAlignment = Alignment.Start,
              verticalArrangement = Arrangement.Top,
          ) {
        Text(
                  text = channel.name,
                  style = MaterialTheme.typography.titleSmall,
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
              )
        val epgChannelId = channel.epgChannelId
        // Reading nowPlaying.value here recomposes the card when the map state changes; a channel
        // with no epgChannelId, or with no entry in the map, gets no second line.
        val program = if (epgChannelId == null) null else nowPlaying.value.get(epgChannelId)
        if (program != null) {
          Text(
                    text = program.title,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
        }
      }
    }
  }
}
