/*
 * Renders a detail dialog for one EPG program on a channel and handles its one action. The shared
 * detail state holds the selected channel and program pair, and both the play path and the close
 * path end by writing null to it through setDetail. The play button appears only when airing is
 * true and goes through playChannel, which hands the channel to onPlay before clearing the state.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram

// ---------- dialog ----------------------------------------------------------------------------

// Details of one program; only a program that is on air right now can be played.
@Composable
private fun programDialog(
    channel: Channel,
    p: EpgProgram,
    onPlay: (Channel) -> Unit,
    airing: Boolean,
    texts: Texts,
    detail: MutableState<Pair<Channel, EpgProgram>?>,
) {
    // The title is cut to at most two lines, ending in an ellipsis.
    GlassDialog(texts = texts, title = {
        Text(
            p.title,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }, text = {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header joins the channel name with the start and end times, each formatted by
            // clockTime, separated by a middle dot and a dash.
            Text(
                "${channel.name} · ${clockTime(p.startMs)} – ${clockTime(p.endMs)}",
                style = MaterialTheme.typography.labelLarge,
            )
            // A null or blank subtitle adds no line; only non-blank text gets a semibold line.
            p.subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontWeight = FontWeight.SemiBold)
            }
            // A null or blank description falls back to the epgNoDescription text, so this line is
            // always shown.
            Text(p.description?.takeIf { it.isNotBlank() } ?: texts.epgNoDescription)
            if (!airing) Text(
                texts.epgNotAiring,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }, actions = {
        if (airing) GlassButton(
            onClick = remember(onPlay, channel) { { playChannel(onPlay, channel, detail) } },
            leadingIcon = C0reIcons.play,
        ) { Text(texts.epgPlay) }
        else TextButton(onClick = remember { { setDetail(detail, null) } }) { Text(texts.epgClose) }
    })
}

/**
 * Requests playback first and only then clears the detail state, both within the same click.
 */
private fun playChannel(onPlay: (Channel) -> Unit, channel: Channel, detail: MutableState<Pair<Channel, EpgProgram>?>) {
    onPlay(channel)
    setDetail(detail, null)
}

/**
 * Writing the state value makes Compose recompose whatever reads detail; passing null clears the
 * selection.
 */
private fun setDetail(detail: MutableState<Pair<Channel, EpgProgram>?>, pair: Pair<Channel, EpgProgram>?) {
    detail.value = pair
}
