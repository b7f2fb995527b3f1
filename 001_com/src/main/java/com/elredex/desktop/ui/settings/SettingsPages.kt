/*
 * Builds three settings screens in Compose from a SettingsEnv. Each page takes the env's texts
 * once and emits a vertical run of SettingsGroup blocks. Each block holds row lambdas, and
 * InfoText summaries sit between the blocks. Most rows receive both the texts and the env.
 * Playback rows may instead receive the render mode pair or navigation callbacks supplied by the
 * caller.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.ui.getAvSummary
import com.elredex.desktop.ui.getDiagSummary
import com.elredex.desktop.ui.getExtSummary
import com.elredex.desktop.ui.getStAutoPipSummary
import com.elredex.desktop.ui.getStBackgroundPlaybackSummary
import com.elredex.desktop.ui.getStDynamicColorReason
import com.elredex.desktop.ui.getStFrameRateDesktopHint
import com.elredex.desktop.ui.getStGlassSummary
import com.elredex.desktop.ui.getStNightModeSummary
import com.elredex.desktop.ui.getStRemindersSummary
import com.elredex.desktop.ui.getStSmartReconnectSummary
import com.elredex.desktop.ui.getStTunnelingReason
import com.elredex.desktop.ui.getStWifiOnlyReason

@Composable
fun EpgSyncPage(e: SettingsEnv) {
    // The texts are read once and passed to every row and summary, so all of them share one text
    // set.
    val t = e.texts
    // Groups and info lines are emitted in call order, so reordering these statements reorders the
    // screen.
    SettingsGroup(items = listOf({ EpgSyncPageLambda0(t = t, e = e) }))
    SettingsGroup(items = listOf({ EpgSyncPageLambda1(t = t, e = e) }, { EpgSyncPageLambda2(t = t, e = e) }, { EpgSyncPageLambda3(t = t, e = e) }, { EpgSyncPageLambda4(t = t, e = e) }))
    InfoText(getStRemindersSummary(t))
    SettingsGroup(items = listOf({ EpgSyncPageLambda5(t = t, e = e) }))
    InfoText(getStWifiOnlyReason(t))
}

@Composable
fun AppearancePage(e: SettingsEnv) {
    val t = e.texts
    SettingsGroup(items = listOf({ AppearancePageLambda0(t = t, e = e) }, { AppearancePageLambda1(t = t, e = e) }))
    InfoText(getStGlassSummary(t))
    SettingsGroup(items = listOf({ AppearancePageLambda2(t = t, e = e) }))
    InfoText(getStDynamicColorReason(t))
}

/**
 * The caller owns renderMode. The page only shows it and forwards a selection through
 * onRenderMode, so the displayed mode changes only when the caller recomposes with a new value.
 */
@Composable
fun PlaybackPage(e: SettingsEnv, renderMode: RenderMode, onRenderMode: (RenderMode) -> Unit, onOpenDiagnostics: () -> Unit = {}, onOpenExternalPlayers: (() -> Unit)? = null, onOpenAudioVideo: (() -> Unit)? = null) {
    val t = e.texts
    SettingsGroup(items = listOf({ PlaybackPageLambda1(t = t, e = e) }, { PlaybackPageLambda2(t = t, e = e) }, { PlaybackPageLambda3(t = t, e = e) }, { PlaybackPageLambda4(t = t, e = e) }))
    InfoText(getStSmartReconnectSummary(t))
    SettingsGroup(hint = getStFrameRateDesktopHint(t), items = listOf({ PlaybackPageLambda5(t = t, e = e) }))
    SettingsGroup(items = listOf({ PlaybackPageLambda6(t = t, e = e) }, { PlaybackPageLambda7(t = t, e = e) }, { PlaybackPageLambda8(t = t, e = e) }))
    InfoText(getStNightModeSummary(t))
    // Auto PiP summary field
    InfoText(getStAutoPipSummary(t))
    // Background playback summary
    InfoText(getStBackgroundPlaybackSummary(t))
    SettingsGroup(items = listOf({ PlaybackPageLambda9(t = t, e = e) }))
    InfoText(getStTunnelingReason(t))
    // This row gets no env, only the texts and the mode pair.
    SettingsGroup(hint = t.renderHint, items = listOf({ PlaybackPageLambda10(t = t, renderMode = renderMode, onRenderMode = onRenderMode) }))
    // A null callback omits the whole group, hint included.
    if (onOpenAudioVideo != null) SettingsGroup(hint = getAvSummary(t), items = listOf({ PlaybackPageLambda11(t = t, onOpenAudioVideo = onOpenAudioVideo) }))
    // onOpenDiagnostics defaults to an empty lambda, so this group always appears even when
    // tapping it does nothing.
    SettingsGroup(hint = getDiagSummary(t), items = listOf({ PlaybackPageLambda12(t = t, onOpenDiagnostics = onOpenDiagnostics) }))
    if (onOpenExternalPlayers != null) SettingsGroup(hint = getExtSummary(t), items = listOf({ PlaybackPageLambda13(t = t, onOpenExternalPlayers = onOpenExternalPlayers) }))
}
