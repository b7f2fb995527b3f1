package com.elredex.desktop.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.ui.Texts

/** Speed chips (titled {@link SpeedTip}). Live: disabled line. */
@Composable
private fun SpeedOption(isLive: Boolean, texts: Texts, session: PlayerSession, player: MpvPlayer) {
    if (isLive) {
        Text(
            text = texts.pmSpeedLiveOff,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        HintTooltip(texts.pmSpeedTip) { SpeedTip(session, player) }
    }
}

/**
 * Zoom modes as wrapping chips.
 * {@code remember} per chip. Consumed by {@link ZoomFlowRow} inside a {@code FlowRow} scope.
 */
@Composable
private fun FlowRowScope.ZoomChips(
    session: PlayerSession,
    player: MpvPlayer,
    texts: Texts,
) {
    ZoomMode.entries.forEach { m ->
        val sel = session.zoom == m
        // Keyed on session, player and m so each chip keeps the same lambda across recompositions
        // and gets a new one when any of them changes.
        val onClick = remember(session, player, m) { { session.setZoom(player, m) } }
        GlassChip(sel, onClick, label = zoomLabel(m, texts))
    }
}

/** The zoom-modes FlowRow container. */
@Composable
private fun ZoomFlowRow(session: PlayerSession, player: MpvPlayer, texts: Texts) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
    ) {
        ZoomChips(session, player, texts)
    }
}

/** Zoom modes wrapped in a {@link HintTooltip}. */
@Composable
private fun ZoomTip(texts: Texts, session: PlayerSession, player: MpvPlayer) {
    HintTooltip(text = texts.pmZoomTip) {
        ZoomFlowRow(session, player, texts)
    }
}

/** Off chip + timed durations + (VOD only) end-of-item. Consumed by {@link SleepFlowRow}. */
@Composable
private fun FlowRowScope.SleepChips(
    sleep: SleepTimerState,
    session: PlayerSession,
    texts: Texts,
    isLive: Boolean,
) {
    GlassChip(
        selected = !sleep.active,
        onClick = remember(session, sleep) { { session.setSleep(sleep.cancel()) } },
        label = texts.pmSleepOff,
    )
    SleepTimerState.MINUTES.forEach { m ->
        val sel = sleep.step == SleepTimerState.MINUTES.indexOf(m) && sleep.endsAtMs != null
        // The clock is read inside the lambda, so the deadline counts from the click, not from
        // composition.
        GlassChip(
            selected = sel,
            onClick = remember(session, sleep, m) {
                { session.setSleep(sleep.startMinutes(m, System.currentTimeMillis())) }
            },
            label = texts.pmSleepMinutes(m),
        )
    }
    // End-of-item is offered only for VOD.
    if (!isLive) {
        GlassChip(
            selected = sleep.atEndOfItem,
            onClick = remember(session, sleep) { { session.setSleep(sleep.endOfItem()) } },
            label = texts.pmSleepEndOfItem,
        )
    }
}

/** The wrapping FlowRow shell for sleep chips. */
@Composable
private fun SleepFlowRow(
    sleep: SleepTimerState,
    session: PlayerSession,
    texts: Texts,
    isLive: Boolean,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
    ) {
        SleepChips(sleep, session, texts, isLive)
    }
}

/** Sleep-timer with a wrapping FlowRow of chips (Off + durations + VOD end-of-item). */
@Composable
private fun MasterTip(sleep: SleepTimerState, session: PlayerSession, texts: Texts, isLive: Boolean) {
    HintTooltip(text = texts.tipSleep) {
        SleepFlowRow(sleep, session, texts, isLive)
    }
}
