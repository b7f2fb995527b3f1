/*
 * Two Compose settings pages show player options inside a Panel and write changes back through the
 * SettingsEnv they receive. Each toggle reads its current value from e.player, and each change
 * goes through e.updatePlayer. PlaybackPage also shows a render-mode choice whose state and
 * handler come from the caller, plus three rows that only forward clicks to navigation callbacks.
 * SubtitlesPage pairs an on/off toggle with a choice of language codes.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.ui.avTitle
import com.elredex.desktop.ui.diagTitle
import com.elredex.desktop.ui.extTitle
import com.elredex.desktop.ui.stAutoPip
import com.elredex.desktop.ui.stBackgroundPlayback
import com.elredex.desktop.ui.stNightMode
import com.elredex.desktop.ui.stSubtitlesEnabled
import com.elredex.desktop.ui.stTunneling

/**
 * The render mode is passed in as a value and a callback rather than read from e.player, so the
 * caller owns that state and decides what a selection does.
 */
@Composable
fun PlaybackPage(
    e: SettingsEnv,
    renderMode: RenderMode,
    onRenderMode: (RenderMode) -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenExternalPlayers: () -> Unit,
    onOpenAudioVideo: () -> Unit
) {
    val t = e.t

    Panel(t.stPlaybackTitle) {
        // updatePlayer gets a function that copies the state s it is given and changes one field,
        // so the other fields come from s, not from the e.player value captured at composition.
        GlassToggleRow(
            title = t.stSkipSilence,
            checked = e.player.skipSilence,
            onCheckedChange = { v -> e.updatePlayer { s -> s.copy(skipSilence = v) } }
        )
        GlassToggleRow(
            title = t.stMapIntro,
            checked = e.player.mapIntro,
            onCheckedChange = { v -> e.updatePlayer { s -> s.copy(mapIntro = v) } }
        )
        GlassToggleRow(
            title = t.stMapRecap,
            checked = e.player.mapRecap,
            onCheckedChange = { v -> e.updatePlayer { s -> s.copy(mapRecap = v) } }
        )
        GlassToggleRow(
            title = t.stNightMode,
            checked = e.player.nightMode,
            onCheckedChange = { v -> e.updatePlayer { s -> s.copy(nightMode = v) } }
        )
        GlassToggleRow(
            title = t.stAutoPip,
            checked = e.player.autoEnterPip,
            onCheckedChange = { v -> e.updatePlayer { s -> s.copy(autoEnterPip = v) } }
        )
        GlassToggleRow(
            title = t.stBackgroundPlayback,
            checked = e.player.backgroundPlayback,
            onCheckedChange = { v -> e.updatePlayer { s -> s.copy(backgroundPlayback = v) } }
        )
        GlassToggleRow(
            title = t.stTunneling,
            checked = e.player.tunneling,
            onCheckedChange = { v -> e.updatePlayer { s -> s.copy(tunneling = v) } }
        )
        // Options are value-to-label pairs, so picking the software label calls
        // onRenderMode(RenderMode.Software).
        ChoiceRow(
            label = t.renderMode,
            options = listOf(RenderMode.Native to t.renderNative, RenderMode.Software to t.renderSoftware),
            selected = renderMode,
            onSelect = onRenderMode
        )
        GlassNavRow(t.avTitle, onOpenAudioVideo, icon = C0reIcons.audio)
        GlassNavRow(t.diagTitle, onOpenDiagnostics, icon = C0reIcons.info)
        GlassNavRow(t.extTitle, onOpenExternalPlayers, icon = C0reIcons.info)
    }
}
@Composable
fun SubtitlesPage(e: SettingsEnv) {
    val t = e.t
    // The list is fetched again on every recomposition of this page.
    val langCodes = getLangCodes(true)

    Panel(t.stSubs) {
        GlassToggleRow(
            title = t.stSubtitlesEnabled,
            checked = e.player.subtitlesEnabled,
            onCheckedChange = { v -> e.updatePlayer { s -> s.copy(subtitlesEnabled = v) } }
        )
        // Each code serves as both the stored value and its shown label, so a selection writes
        // that same code into subtitleLanguage.
        ChoiceRow(
            label = t.stSubLanguage,
            options = langCodes.map { code -> code to code },
            selected = e.player.subtitleLanguage,
            onSelect = { v -> e.updatePlayer { s -> s.copy(subtitleLanguage = v) } }
        )
    }
}
