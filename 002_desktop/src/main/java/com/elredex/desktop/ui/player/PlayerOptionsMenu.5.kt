package com.elredex.desktop.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.designsystem.component.GlassDropdown
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.formatTime
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.ui.Texts
import kotlin.time.ExperimentalTime

/**
 * Player menu with speed, audio delay, track selection and chapter sections; only the speed
 * section is always present.
 */
@Composable
@OptIn(ExperimentalTime::class)
internal fun PlayerOptionsMenu(
    session: PlayerSession,
    player: MpvPlayer?,
    chapters: List<ChapterInfo>,
    delayMs: Int,
    texts: Texts,
) {
    val spacing = C0reTheme.spacing
    val mpv = player

    Column(Modifier.padding(horizontal = spacing.s), verticalArrangement = Arrangement.spacedBy(spacing.m)) {
        PmSection(getPmPlayback(texts)) {
            Text(
                getPmSpeed(texts),
                style = MaterialTheme.typography.labelLarge,
                color = C0reTheme.type.onSurface,
                modifier = Modifier.padding(bottom = spacing.xs),
            )
            HintTooltip(getPmSpeedTip(texts)) {
                // FlowRow wraps the speed chips onto further lines instead of scrolling horizontally.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
                    verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
                ) {
                    // Speeds are doubles, so a chip counts as selected when within 0.001 of
                    // session.speed instead of by exact equality. These chips appear even when no
                    // player is attached.
                    SpeedLogic.STEPS.forEach { s ->
                        GlassChip(
                            selected = kotlin.math.abs(session.speed - s) < 0.001,
                            onClick = remember(session, mpv, s) { { session.setSpeed(mpv, s) } },
                            label = SpeedLogic.label(s),
                        )
                    }
                }
            }
        }

        // Audio delay controls are shown only with a player, because setAudioDelay is handed a
        // non-null player here.
        if (mpv != null) {
            PmSection(getPmAudio(texts)) {
                HintTooltip(getPmAudioDelayTip(texts)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Keyed on delayMs so the lambda steps from the current delay; without it
                        // a remembered lambda would keep stepping from a stale value. Each press
                        // moves the delay 50 ms down, e.g. 120 becomes 70.
                        GlassButton(
                            onClick = remember(session, mpv, delayMs) {
                                { session.setAudioDelay(mpv, AudioDelayLogic.step(delayMs, -50)) }
                            },
                            style = GlassButtonStyle.Ghost,
                        ) {
                            Icon(Icons.Filled.Remove, null, Modifier.size(16.dp))
                        }
                        Text(
                            AudioDelayLogic.label(delayMs),
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(horizontal = C0reTheme.spacing.s),
                        )
                        GlassButton(
                            onClick = remember(session, mpv, delayMs) {
                                { session.setAudioDelay(mpv, AudioDelayLogic.step(delayMs, 50)) }
                            },
                            style = GlassButtonStyle.Ghost,
                        ) {
                            Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
                        }
                        // Reset always writes 0, so the key leaves out delayMs.
                        GlassButton(
                            onClick = remember(session, mpv) { { session.setAudioDelay(mpv, 0) } },
                            style = GlassButtonStyle.Ghost,
                        ) {
                            Text(getPmReset(texts), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }

        val mpvTracks = mpv
        if (mpvTracks != null) {
            // Track lists are re-read from the player only when session.trackListRev changes;
            // otherwise the cached lists are reused across recompositions.
            val audioTracks = remember(session.trackListRev) { mpvTracks.audioTracks() }
            val subTracks = remember(session.trackListRev) { mpvTracks.subtitleTracks() }
            PmSection(getPmSubtitles(texts)) {
                PmLabel(getPmSubtitles(texts))
                // A sid of zero or below selects the first option, and an id not in the list also
                // falls back to 0 because indexOfFirst returns -1. Options are built from
                // subTracks, so the index passed to onSelect always fits that list.
                GlassDropdown(
                    label = pmTrackLabel(session.sid, getTracksNone(texts)),
                    options = subTracks.map { pmTrackLabel(it, getTracksNone(texts)) },
                    selectedIndex = if (session.sid <= 0) 0 else subTracks.indexOfFirst { it.id == session.sid }.coerceAtLeast(0),
                    onSelect = { i -> session.setSubtitle(mpvTracks, subTracks[i].id) },
                )

                PmLabel(getPmAudioTrack(texts))
                val audioPick = session.aid
                // Unlike subtitles, there is no special case for a non-positive id; an aid not
                // found in audioTracks selects index 0.
                GlassDropdown(
                    label = pmTrackLabel(audioTracks.firstOrNull { it.id == audioPick }, getTracksNone(texts)),
                    options = audioTracks.map { pmTrackLabel(it, getTracksNone(texts)) },
                    selectedIndex = audioTracks.indexOfFirst { it.id == audioPick }.coerceAtLeast(0),
                    onSelect = { i -> session.setAudio(mpvTracks, audioTracks[i].id) },
                )
            }
        }

        // The chapter section is left out entirely when there are no chapters.
        if (chapters.isNotEmpty()) {
            PmSection(getPmChapters(texts)) {
                chapters.forEach { ch ->
                    Row(
                        Modifier.fillMaxWidth().clip(C0reTheme.shapes.s)
                            .clickable { session.seek(player, ch.startSec, true) }
                            .padding(horizontal = spacing.s, vertical = spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(spacing.s),
                    ) {
                        // Each row shows the start time before the title, and the title is kept to
                        // one line.
                        Text(formatTime(ch.startSec), style = MaterialTheme.typography.labelMedium, color = C0reTheme.type.placeholder)
                        Text(ch.title, style = MaterialTheme.typography.labelMedium, color = C0reTheme.type.onSurface, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** A labelled group of player menu controls. */
@Composable
private fun PmSection(label: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs)) {
        PmLabel(label)
        content()
    }
}

@Composable
private fun PmLabel(label: String) {
    Text(
        label,
        style = MaterialTheme.typography.labelLarge,
        color = C0reTheme.type.onSurface,
    )
}
