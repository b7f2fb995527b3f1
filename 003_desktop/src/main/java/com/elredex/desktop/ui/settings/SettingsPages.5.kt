package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.avTitle
import com.elredex.desktop.ui.diagTitle
import com.elredex.desktop.ui.extTitle
import com.elredex.desktop.ui.stAutoPip
import com.elredex.desktop.ui.stBackgroundPlayback
import com.elredex.desktop.ui.stNightMode
import com.elredex.desktop.ui.stSubtitlesEnabled
import com.elredex.desktop.ui.stTunneling

// Playback and subtitle settings rows; each toggle writes a copy of the player settings back through the env.

@Composable
private fun PlaybackNightModeRow(texts: Texts, env: SettingsEnv) {
    // The lambda receives the new toggle value. copy keeps every other player field unchanged, so
    // each row changes only its own setting.
    GlassToggleRow(texts.stNightMode, env.player.nightMode, { v -> env.updatePlayer { it.copy(nightMode = v) } })
}

@Composable
private fun PlaybackAutoPipRow(texts: Texts, env: SettingsEnv) {
    GlassToggleRow(texts.stAutoPip, env.player.autoEnterPip, { v -> env.updatePlayer { it.copy(autoEnterPip = v) } })
}

@Composable
private fun PlaybackBackgroundRow(texts: Texts, env: SettingsEnv) {
    GlassToggleRow(
        texts.stBackgroundPlayback,
        env.player.backgroundPlayback,
        { v -> env.updatePlayer { it.copy(backgroundPlayback = v) } },
    )
}

@Composable
private fun PlaybackTunnelingRow(texts: Texts, env: SettingsEnv) {
    GlassToggleRow(texts.stTunneling, env.player.tunneling, { v -> env.updatePlayer { it.copy(tunneling = v) } })
}

/**
 * Unlike the toggles, render mode is not read from or written through env.player. The caller
 * passes in the current mode and decides how to apply a new choice.
 */
@Composable
private fun PlaybackRenderModeRow(
    texts: Texts,
    renderMode: RenderMode,
    onRenderMode: (RenderMode) -> Unit,
) {
    // Each pair maps a mode to its label, with Native listed before Software.
    ChoiceRow(
        label = texts.renderMode,
        options = listOf(RenderMode.Native to texts.renderNative, RenderMode.Software to texts.renderSoftware),
        selected = renderMode,
        onSelect = onRenderMode,
    )
}

/**
 * Navigation rows only call their callback. They read no settings and change nothing in env.
 */
@Composable
private fun PlaybackAudioVideoRow(texts: Texts, onOpenAudioVideo: () -> Unit) {
    GlassNavRow(texts.avTitle, onOpenAudioVideo, icon = C0reIcons.audio)
}

@Composable
private fun PlaybackDiagnosticsRow(texts: Texts, onOpenDiagnostics: () -> Unit) {
    GlassNavRow(texts.diagTitle, onOpenDiagnostics, icon = C0reIcons.info)
}

@Composable
private fun PlaybackExternalPlayersRow(texts: Texts, onOpenExternalPlayers: () -> Unit) {
    GlassNavRow(texts.extTitle, onOpenExternalPlayers, icon = C0reIcons.info)
}

@Composable
private fun SubtitlesEnabledRow(texts: Texts, env: SettingsEnv) {
    GlassToggleRow(
        texts.stSubtitlesEnabled,
        env.player.subtitlesEnabled,
        { v -> env.updatePlayer { it.copy(subtitlesEnabled = v) } },
    )
}
