package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.ui.getAvSummary
import com.elredex.desktop.ui.getDiagSummary
import com.elredex.desktop.ui.getExtSummary
import com.elredex.desktop.ui.getStRemindersSummary
import com.elredex.desktop.ui.getStWifiOnlyReason
import com.elredex.desktop.ui.getStGlassSummary
import com.elredex.desktop.ui.getStDynamicColorReason
import com.elredex.desktop.ui.getStSmartReconnectSummary
import com.elredex.desktop.ui.getStDefaultUserAgentSummary
import com.elredex.desktop.ui.getStFrameRateDesktopHint
import com.elredex.desktop.ui.getStNightModeSummary
import com.elredex.desktop.ui.getStAutoPipSummary
import com.elredex.desktop.ui.getStBackgroundPlaybackSummary
import com.elredex.desktop.ui.getStTunnelingReason

/**
 * Groups and info texts render in call order. Each InfoText sits under the group it describes, so
 * moving a group means moving its text with it.
 */
@Composable
fun EpgSyncPage(e: SettingsEnv) {
    val t = e.texts
    // listOf { ... } passes a trailing lambda as the single element, so this is a one-item list of
    // row content, not a list builder.
    SettingsGroup(items = listOf { EpgSyncPageLambda0(t, e) })
    SettingsGroup(
        items = listOf(
            { EpgSyncPageLambda1(t, e) },
            { EpgSyncPageLambda2(t, e) },
            { EpgSyncPageLambda3(t, e) },
            { EpgSyncPageLambda4(t, e) },
        ),
    )
    InfoText(getStRemindersSummary(t))
    SettingsGroup(items = listOf { EpgSyncPageLambda5(t, e) })
    InfoText(getStWifiOnlyReason(t))
}

@Composable
fun AppearancePage(e: SettingsEnv) {
    val t = e.texts
    SettingsGroup(items = listOf({ AppearancePageLambda0(t, e) }, { AppearancePageLambda1(t, e) }))
    InfoText(getStGlassSummary(t))
    SettingsGroup(items = listOf { AppearancePageLambda2(t, e) })
    InfoText(getStDynamicColorReason(t))
}

/**
 * onOpenDiagnostics defaults to a no-op, so the diagnostics row is always shown. The audio/video
 * and external-player callbacks are nullable, and their groups appear only when a target is
 * passed. renderMode and onRenderMode come from the caller rather than from e.
 */
@Composable
fun PlaybackPage(
    e: SettingsEnv,
    renderMode: RenderMode,
    onRenderMode: (RenderMode) -> Unit,
    onOpenDiagnostics: (() -> Unit) = {},
    onOpenExternalPlayers: (() -> Unit)? = null,
    onOpenAudioVideo: (() -> Unit)? = null,
) {
    val t = e.texts
    SettingsGroup(
        items = listOf(
            { PlaybackPageLambda1(t, e) },
            { PlaybackPageLambda2(t, e) },
            { PlaybackPageLambda3(t, e) },
            { PlaybackPageLambda4(t, e) },
        ),
    )
    InfoText(getStSmartReconnectSummary(t))
    SettingsGroup(items = listOf { PlaybackPageLambda5(t, e) })
    InfoText(getStDefaultUserAgentSummary(t))

    SettingsGroup(
        description = getStFrameRateDesktopHint(t),
        items = listOf { PlaybackPageLambda6(t, e) },
    )

    SettingsGroup(
        items = listOf(
            { PlaybackPageLambda7(t, e) },
            { PlaybackPageLambda8(t, e) },
            { PlaybackPageLambda9(t, e) },
        ),
    )
    InfoText(getStNightModeSummary(t))
    InfoText(getStAutoPipSummary(t))
    InfoText(getStBackgroundPlaybackSummary(t))

    SettingsGroup(items = listOf { PlaybackPageLambda10(t, e) })
    InfoText(getStTunnelingReason(t))

    // Render engine.
    SettingsGroup(description = t.renderHint,
        items = listOf { PlaybackPageLambda11(t, renderMode, onRenderMode) })

    // Audio/video sub-screen, only when a target is given.
    if (onOpenAudioVideo != null) {
        // onOpenAudioVideo is a function parameter, so the null check smart-casts it to non-null
        // here.
        SettingsGroup(description = getAvSummary(t),
            items = listOf { PlaybackPageLambda12(t, onOpenAudioVideo) })
    }
    // Diagnostics sub-screen.
    SettingsGroup(description = getDiagSummary(t),
        items = listOf { PlaybackPageLambda13(t, onOpenDiagnostics) })
    // External players, only when a target is given.
    if (onOpenExternalPlayers != null) {
        SettingsGroup(description = getExtSummary(t),
            items = listOf { PlaybackPageLambda14(t, onOpenExternalPlayers) })
    }
}
