package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.ui.avSummary
import com.elredex.desktop.ui.diagSummary
import com.elredex.desktop.ui.extSummary
import com.elredex.desktop.ui.stRemindersSummary
import com.elredex.desktop.ui.stWifiOnlyReason
import com.elredex.desktop.ui.stGlassSummary
import com.elredex.desktop.ui.stDynamicColorReason
import com.elredex.desktop.ui.stSmartReconnectSummary
import com.elredex.desktop.ui.stDefaultUserAgentSummary
import com.elredex.desktop.ui.stFrameRateDesktopHint
import com.elredex.desktop.ui.stNightModeSummary
import com.elredex.desktop.ui.stAutoPipSummary
import com.elredex.desktop.ui.stBackgroundPlaybackSummary
import com.elredex.desktop.ui.stTunnelingReason
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.compose.LocalPlatformContext
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.SyncInterval
import com.elredex.core.datastore.ThemeMode
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassInfoRow
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.DecoderMode
import com.elredex.core.model.FrameRateMode
import com.elredex.core.model.SubtitleStyle
import com.elredex.core.model.UserAgents
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.UserAgentPicker
import com.elredex.desktop.ui.avTitle
import com.elredex.desktop.ui.diagTitle
import com.elredex.desktop.ui.extTitle
import com.elredex.desktop.ui.stAutoPip
import com.elredex.desktop.ui.stBackgroundPlayback
import com.elredex.desktop.ui.stBackgroundSync
import com.elredex.desktop.ui.stBuffer
import com.elredex.desktop.ui.stClearEpg
import com.elredex.desktop.ui.stClearEpgSummary
import com.elredex.desktop.ui.stClearImageCache
import com.elredex.desktop.ui.stClearImageCacheSummary
import com.elredex.desktop.ui.stCredentialsClearHint
import com.elredex.desktop.ui.stDays
import com.elredex.desktop.ui.stDecoder
import com.elredex.desktop.ui.stDecoderHwOnly
import com.elredex.desktop.ui.stDecoderHwPreferred
import com.elredex.desktop.ui.stDecoderSwPreferred
import com.elredex.desktop.ui.stDefaultUserAgent
import com.elredex.desktop.ui.stDownloadsFolder
import com.elredex.desktop.ui.stDynamicColor
import com.elredex.desktop.ui.stEpgKeep
import com.elredex.desktop.ui.stEpgOffset
import com.elredex.desktop.ui.stEveryHours
import com.elredex.desktop.ui.stExpertHint
import com.elredex.desktop.ui.stExpertMode
import com.elredex.desktop.ui.stExpertModeSummary
import com.elredex.desktop.ui.stFrameRate
import com.elredex.desktop.ui.stFrameRateAlways
import com.elredex.desktop.ui.stFrameRateOff
import com.elredex.desktop.ui.stFrameRateSeamless
import com.elredex.desktop.ui.stGlass
import com.elredex.desktop.ui.stMaxReconnects
import com.elredex.desktop.ui.stMinutes
import com.elredex.desktop.ui.stMsgImageCacheCleared
import com.elredex.desktop.ui.stNightMode
import com.elredex.desktop.ui.stOfflineDownloads
import com.elredex.desktop.ui.stOfflineDownloadsSummary
import com.elredex.desktop.ui.stOpenSubtitlesConfigured
import com.elredex.desktop.ui.stOpenSubtitlesHint
import com.elredex.desktop.ui.stOpenSubtitlesKey
import com.elredex.desktop.ui.stOpenSubtitlesMissing
import com.elredex.desktop.ui.stOpenSubtitlesPassword
import com.elredex.desktop.ui.stOpenSubtitlesUser
import com.elredex.desktop.ui.stPercent
import com.elredex.desktop.ui.stPreferredAudio
import com.elredex.desktop.ui.stPreferredSubtitles
import com.elredex.desktop.ui.stReminderLead
import com.elredex.desktop.ui.stReminders
import com.elredex.desktop.ui.stSave
import com.elredex.desktop.ui.stSeconds
import com.elredex.desktop.ui.stSeekStep
import com.elredex.desktop.ui.stSmartReconnect
import com.elredex.desktop.ui.stSubtitleBackground
import com.elredex.desktop.ui.stSubtitleBgNone
import com.elredex.desktop.ui.stSubtitleBgSemi
import com.elredex.desktop.ui.stSubtitleBgSolid
import com.elredex.desktop.ui.stSubtitleOutline
import com.elredex.desktop.ui.stSubtitleOutlineSummary
import com.elredex.desktop.ui.stSubtitleSize
import com.elredex.desktop.ui.stSubtitlesEnabled
import com.elredex.desktop.ui.stSyncOff
import com.elredex.desktop.ui.stTheme
import com.elredex.desktop.ui.stThemeDark
import com.elredex.desktop.ui.stThemeLight
import com.elredex.desktop.ui.stThemeOled
import com.elredex.desktop.ui.stThemeSystem
import com.elredex.desktop.ui.stTraktClientId
import com.elredex.desktop.ui.stTraktClientSecret
import com.elredex.desktop.ui.stTraktConfigured
import com.elredex.desktop.ui.stTraktConnected
import com.elredex.desktop.ui.stTraktMissing
import com.elredex.desktop.ui.stTraktSaveClient
import com.elredex.desktop.ui.stTraktSetupHint
import com.elredex.desktop.ui.stTunneling
import com.elredex.desktop.ui.stVersion
import com.elredex.desktop.ui.stWifiOnly
import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Groups and info texts render in call order. Each InfoText sits under the group it describes, so
 * moving a group means moving its text with it.
 */
@Composable
fun EpgSyncPage(e: SettingsEnv) {
    val t = e.texts
    // listOf { ... } passes a trailing lambda as the single element, so this is a one-item list of
    // row content, not a list builder.
    SettingsGroup(rows = listOf { epgSyncPageL0(t, e) })
    SettingsGroup(
        rows = listOf(
            { epgSyncPageL1(t, e) },
            { epgKeepRow(t, e) },
            { remindersRow(t, e) },
            { reminderLeadRow(t, e) },
        ),
    )
    InfoText(t.stRemindersSummary)
    SettingsGroup(rows = listOf { wifiOnlyRow(t, e) })
    InfoText(t.stWifiOnlyReason)
}

@Composable
fun AppearancePage(e: SettingsEnv) {
    val t = e.texts
    SettingsGroup(rows = listOf({ themeRow(t, e) }, { glassRow(t, e) }))
    InfoText(t.stGlassSummary)
    SettingsGroup(rows = listOf { dynamicColorRow(t, e) })
    InfoText(t.stDynamicColorReason)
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
        rows = listOf(
            { SeekStepRow(t, e) },
            { PreferredAudioRow(t, e) },
            { SmartReconnectRow(t, e) },
            { MaxReconnectsRow(t, e) },
        ),
    )
    InfoText(t.stSmartReconnectSummary)
    SettingsGroup(rows = listOf { DefaultUserAgentRow(t, e) })
    InfoText(t.stDefaultUserAgentSummary)

    SettingsGroup(
        footnote = t.stFrameRateDesktopHint,
        rows = listOf { FrameRateRow(t, e) },
    )

    SettingsGroup(
        rows = listOf(
            { PlaybackNightModeRow(t, e) },
            { PlaybackAutoPipRow(t, e) },
            { PlaybackBackgroundRow(t, e) },
        ),
    )
    InfoText(t.stNightModeSummary)
    InfoText(t.stAutoPipSummary)
    InfoText(t.stBackgroundPlaybackSummary)

    SettingsGroup(rows = listOf { PlaybackTunnelingRow(t, e) })
    InfoText(t.stTunnelingReason)

    // Render engine.
    SettingsGroup(footnote = t.renderHint,
        rows = listOf { PlaybackRenderModeRow(t, renderMode, onRenderMode) })

    // Audio/video sub-screen, only when a target is given.
    if (onOpenAudioVideo != null) {
        // onOpenAudioVideo is a function parameter, so the null check smart-casts it to non-null
        // here.
        SettingsGroup(footnote = t.avSummary,
            rows = listOf { PlaybackAudioVideoRow(t, onOpenAudioVideo) })
    }
    // Diagnostics sub-screen.
    SettingsGroup(footnote = t.diagSummary,
        rows = listOf { PlaybackDiagnosticsRow(t, onOpenDiagnostics) })
    // External players, only when a target is given.
    if (onOpenExternalPlayers != null) {
        SettingsGroup(footnote = t.extSummary,
            rows = listOf { PlaybackExternalPlayersRow(t, onOpenExternalPlayers) })
    }
}

@Composable
fun SubtitlesPage(e: SettingsEnv) {
    val t = e.texts
    // Example: a backgroundColor of 0x80000000 shifts down to 0x80 = 128, which is nonzero and
    // below 240, so bgClass is 1.
    val style = e.player.subtitleStyle
    // Background opacity class from the alpha byte: 0 = none, 2 = opaque, 1 = translucent
    val bgClass = when {
        ((style.backgroundColor ushr 24)) == 0L -> 0
        ((style.backgroundColor ushr 24)) >= 240L -> 2
        else -> 1
    }
    SettingsGroup(
        rows = listOf(
            { SubtitlesEnabledRow(t, e) },
            { subtitlesLanguageRow(t, e) },
            { subtitlesSizeRow(t, style, e) },
            { subtitlesBackgroundRow(t, bgClass, e) },
            { subtitlesOutlineRow(t, style, e) },
        )
    )
    InfoText(t.stSubtitleOutlineSummary)
}

// region Advanced

@Composable
fun AdvancedPage(e: SettingsEnv) {
    val t = e.texts
    SettingsGroup(
        rows = listOf(
            { advancedExpertRow(t, e) },
        )
    )
    InfoText(t.stExpertModeSummary)
    // Read on every composition, so turning expert mode on or off shows or hides these items at
    // once.
    if (e.prefs.expertMode) {
        InfoText(t.stExpertHint)
        SettingsGroup(
            rows = listOf(
                { advancedDecoderRow(t, e) },
                { AdvancedBufferRow(t, e) },
            )
        )
    }
}

// endregion

// region Services

@Composable
fun ServicesPage(e: SettingsEnv) {
    val t = e.texts
    val secure = e.graph.secureStorage
    // Until each flow emits, the key reads as null and both Trakt flags as false, so the first
    // frame shows the unset state.
    val osKey = secure.openSubtitlesApiKey.collectAsState(initial = null)
    val traktConfigured = secure.traktConfigured.collectAsState(initial = false)
    val traktConnected = secure.traktConnected.collectAsState(initial = false)

    // These hold typed input across recompositions only; they start empty and are not filled from
    // the stored key or secret.
    val apiKey = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val clientId = remember { mutableStateOf("") }
    val clientSecret = remember { mutableStateOf("") }

    SettingsGroup(
        "OpenSubtitles",
        "${t.stOpenSubtitlesHint} ${t.stCredentialsClearHint}",
        listOf(
            { ServicesPageContent(t, e, secure, osKey, apiKey, user, pass) },
        )
    )

    SettingsGroup(
        "Trakt",
        "${t.stTraktSetupHint} ${t.stCredentialsClearHint}",
        listOf(
            { servicesContent(t, e, secure, traktConnected, traktConfigured, clientId, clientSecret) },
        )
    )
}

// endregion

// region Storage

@Composable
fun StoragePage(e: SettingsEnv, dataDir: File) {
    val t = e.texts
    val platform = LocalPlatformContext.current
    // Only builds the path; the File constructor does not create the directory.
    val downloads = File(dataDir, "downloads")

    SettingsGroup(
        rows = listOf(
            { openDownloadsRow(t, downloads) },
            { clearImageCacheRow(t, platform, e) },
            { storageClearEpgRow(t, e) },
        )
    )
    InfoText("${t.stOfflineDownloadsSummary} · ${t.stClearImageCacheSummary} · ${t.stClearEpgSummary}")

    SettingsCard {
        storageBackupRow(e, t)
    }
}

// endregion

// The EPG sync rows and the appearance rows of the settings pages,
// each as a composable with its preference update.
@Composable
private fun epgKeepRow(t: Texts, e: SettingsEnv) {
    // Range 1..14 whole days; the stored value is an Int.
    StepperRow(
        title      = t.stEpgKeep,
        value      = e.prefs.epgDaysToKeep.toFloat(),
        range      = 1f..14f,
        label      = t.stDays(e.prefs.epgDaysToKeep),
        steps      = 12,
        onChange   = { epgSyncPageL2Change(e, it) },
    )
}

@Composable
private fun remindersRow(t: Texts, e: SettingsEnv) {
    GlassToggleRow(t.stReminders, e.prefs.remindersEnabled, { v ->
        e.updatePrefs { it.copy(remindersEnabled = v) }
    })
}

@Composable
private fun reminderLeadRow(t: Texts, e: SettingsEnv) {
    // Range 0..30 in steps of 5 minutes, matching the rounding in onChange.
    StepperRow(
        title      = t.stReminderLead,
        value      = e.prefs.reminderLeadMinutes.toFloat(),
        range      = 0f..30f,
        label      = t.stMinutes(e.prefs.reminderLeadMinutes),
        steps      = 5,
        onChange   = { v -> e.updatePrefs { it.copy(reminderLeadMinutes = (v / 5f).roundToInt() * 5) } },
    )
}

@Composable
private fun wifiOnlyRow(t: Texts, e: SettingsEnv) {
    GlassToggleRow(t.stWifiOnly, e.prefs.syncWifiOnly, { v ->
        e.updatePrefs { it.copy(syncWifiOnly = v) }
    })
}

@Composable
private fun themeRow(t: Texts, e: SettingsEnv) {
    val options = listOf(
        "system" to t.stThemeSystem,
        "light" to t.stThemeLight,
        "dark" to t.stThemeDark,
        "oled" to t.stThemeOled,
    )
    // OLED is checked only after SYSTEM and LIGHT, so a stored oledBlack under those modes still
    // shows "system" or "light".
    val selected = when {
        e.prefs.themeMode == ThemeMode.SYSTEM -> "system"
        e.prefs.themeMode == ThemeMode.LIGHT -> "light"
        e.prefs.oledBlack -> "oled"
        else -> "dark"
    }
    // These keys must match the option keys above. Any other key falls through to plain dark and
    // clears oledBlack.
    ChoiceRow(t.stTheme, options, selected) { v ->
        e.updatePrefs {
            // "system" and "light" leave oledBlack as it is.
            when (v) {
                "system" -> it.copy(themeMode = ThemeMode.SYSTEM)
                "light" -> it.copy(themeMode = ThemeMode.LIGHT)
                "oled" -> it.copy(themeMode = ThemeMode.DARK, oledBlack = true)
                else -> it.copy(themeMode = ThemeMode.DARK, oledBlack = false)
            }
        }
    }
}

@Composable
private fun glassRow(t: Texts, e: SettingsEnv) {
    GlassToggleRow(t.stGlass, e.prefs.glassEffects, { v -> e.updatePrefs { it.copy(glassEffects = v) } })
}

@Composable
private fun dynamicColorRow(t: Texts, e: SettingsEnv) {
    GlassToggleRow(t.stDynamicColor, e.prefs.dynamicColor, { v -> e.updatePrefs { it.copy(dynamicColor = v) } })
}

// ─── Playback ─────────────────────────────────────────────────────────────────

/** Seek step in whole seconds, stored as milliseconds. */
@Composable
private fun SeekStepRow(t: Texts, e: SettingsEnv) {
    // The stepper shows fractional seconds, but the label uses integer division, so 1500 ms reads
    // as 1 s. Any change rounds to whole seconds, e.g. 7.6 becomes 8000 ms.
    StepperRow(t.stSeekStep, e.player.seekIncrementMs / 1000f, 5f..60f,
        t.stSeconds(e.player.seekIncrementMs / 1000), 10) { v ->
        e.updatePlayer { it.copy(seekIncrementMs = v.roundToInt() * 1000) }
    }
}

@Composable
private fun PreferredAudioRow(t: Texts, e: SettingsEnv) {
    LanguageRow(t.stPreferredAudio, e.player.preferredAudioLanguage) { v ->
        e.updatePlayer { it.copy(preferredAudioLanguage = v) }
    }
}

@Composable
private fun SmartReconnectRow(t: Texts, e: SettingsEnv) {
    GlassToggleRow(t.stSmartReconnect, e.player.smartReconnect, { v ->
        e.updatePlayer { it.copy(smartReconnect = v) }
    })
}

@Composable
private fun MaxReconnectsRow(t: Texts, e: SettingsEnv) {
    // Attempts stay whole numbers in 1..20; the stepper's float value is rounded back before
    // storing.
    StepperRow(t.stMaxReconnects, e.player.maxReconnectAttempts.toFloat(), 1f..20f,
        e.player.maxReconnectAttempts.toString(), 18) { v ->
        e.updatePlayer { it.copy(maxReconnectAttempts = v.roundToInt()) }
    }
}

/** Default User-Agent list, edited as formatted text and parsed back on change. */
@Composable
private fun DefaultUserAgentRow(t: Texts, e: SettingsEnv) {
    // The whole User-Agent list is reformatted as text for the picker and replaced by the parsed
    // result of each edit.
    UserAgentPicker(t, UserAgents.format(e.prefs.defaultUserAgents),
        { raw -> e.updatePrefs { it.copy(defaultUserAgents = UserAgents.parse(raw)) } },
        t.stDefaultUserAgent,
        Modifier.padding(C0reTheme.spacing.l))
}

@Composable
private fun FrameRateRow(t: Texts, e: SettingsEnv) {
    // Each mode is paired with its label; the stored mode picks the selected entry.
    ChoiceRow(t.stFrameRate,
        listOf(FrameRateMode.OFF to t.stFrameRateOff,
            FrameRateMode.SEAMLESS to t.stFrameRateSeamless,
            FrameRateMode.ALWAYS to t.stFrameRateAlways),
        e.player.frameRateMode) { v: FrameRateMode ->
        e.updatePlayer { it.copy(frameRateMode = v) }
    }
}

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
        title = texts.renderMode,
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

/* Subtitle-default rows + decoder mode. */

@Composable
private fun subtitlesLanguageRow(t: Texts, e: SettingsEnv) {
    LanguageRow(
        t.stPreferredSubtitles,
        e.player.preferredSubtitleLanguage,
    ) { v -> e.updatePlayer { it.copy(preferredSubtitleLanguage = v) } }
}

@Composable
private fun subtitlesSizeRow(t: Texts, style: SubtitleStyle, e: SettingsEnv) {
    // The label shows the stored scale as a whole percent, so 1.3 displays as 130.
    StepperRow(
        t.stSubtitleSize,
        style.textSizeScale,
        0.5f..2.0f,
        t.stPercent((style.textSizeScale * 100).roundToInt()),
        steps = 14,
    ) { v ->
        // Round the scale to one decimal place.
        e.updatePlayer { it.copy(subtitleStyle = it.subtitleStyle.copy(textSizeScale = (v * 10).roundToInt() / 10f)) }
    }
}

@Composable
private fun subtitlesBackgroundRow(t: Texts, bg: Int, e: SettingsEnv) {
    ChoiceRow(
        t.stSubtitleBackground,
        listOf(
            0 to t.stSubtitleBgNone,
            1 to t.stSubtitleBgSemi,
            2 to t.stSubtitleBgSolid,
        ),
        bg,
    ) { v ->
        // Map the choice to an ARGB background color: transparent, half-transparent black, solid black.
        val color = when (v) {
            // Colors are Long ARGB with alpha in the top byte; every choice other than 0 or 1
            // falls through to solid black.
            0 -> 0x00000000L
            // An alpha of 0x80 is 128 of 255, so the black is about half opaque.
            1 -> 0x80000000L
            else -> 0xFF000000L
        }
        // Only the background color changes; the rest of the subtitle style is copied through
        // unchanged.
        e.updatePlayer { it.copy(subtitleStyle = it.subtitleStyle.copy(backgroundColor = color)) }
    }
}

@Composable
private fun subtitlesOutlineRow(t: Texts, style: SubtitleStyle, e: SettingsEnv) {
    GlassToggleRow(t.stSubtitleOutline, style.edgeOutline, onCheckedChange = { v ->
        e.updatePlayer { it.copy(subtitleStyle = it.subtitleStyle.copy(edgeOutline = v)) }
    })
}

@Composable
private fun advancedExpertRow(t: Texts, e: SettingsEnv) {
    // Expert mode is stored in the app prefs rather than PlayerSettings, so it is written through
    // updatePrefs.
    GlassToggleRow(t.stExpertMode, e.prefs.expertMode, onCheckedChange = { v ->
        e.updatePrefs { it.copy(expertMode = v) }
    })
}

@Composable
private fun advancedDecoderRow(t: Texts, e: SettingsEnv) {
    // The stored decoderMode must be one of these three options to show as selected.
    ChoiceRow(
        t.stDecoder,
        listOf(
            DecoderMode.HARDWARE_PREFERRED to t.stDecoderHwPreferred,
            DecoderMode.HARDWARE_ONLY to t.stDecoderHwOnly,
            DecoderMode.SOFTWARE_PREFERRED to t.stDecoderSwPreferred,
        ),
        e.player.decoderMode,
    ) { mode -> e.updatePlayer { it.copy(decoderMode = mode) } }
}

/**
 * Whole seconds become milliseconds, e.g. 2.6 rounds to 3, giving 3000 ms. The max buffer is
 * raised to at least min plus 10 s, so max never falls below min; a larger existing max is kept.
 */
private fun setBufferSeconds(e: SettingsEnv, v: Float) = with(e) {
    val ms = (v.roundToInt() * 1000)
    updatePlayer { it.copy(minBufferMs = ms, maxBufferMs = maxOf(it.maxBufferMs, ms + 10_000)) }
}

/* ============================ ALMACENAMIENTO ============================ */

@Composable
private fun openDownloadsRow(t: Texts, downloads: File) {
    // The folder is created before opening because Desktop.open throws when the file does not
    // exist. Any other failure, such as no desktop support or no handler application, is swallowed
    // by runCatching, so the click then does nothing.
    GlassNavRow(
        icon = C0reIcons.download, title = t.stOfflineDownloads,
        subtitle = t.stDownloadsFolder,
        onClick = {
            downloads.mkdirs()
            runCatching { Desktop.getDesktop().open(downloads) }
        },
    )
}

@Composable
private fun clearImageCacheRow(t: Texts, platform: PlatformContext, e: SettingsEnv) {
    // Both the memory and disk caches are cleared when present, and a null cache is skipped. The
    // confirmation message is shown in every case.
    GlassNavRow(
        icon = C0reIcons.delete, title = t.stClearImageCache,
        onClick = {
            val loader = SingletonImageLoader.get(platform)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
            e.message(t.stMsgImageCacheCleared)
        },
    )
}

@Composable
private fun aboutVersionRow(t: Texts, version: String) {
    GlassInfoRow(C0reIcons.info, t.stVersion, "ElreDex $version")
}

@Composable
private fun aboutDataFolderRow(t: Texts, dataDir: File) {
    GlassInfoRow(C0reIcons.download, t.dataFolder, dataDir.absolutePath)
}

@Composable
private fun aboutLicensesRow(
    t: Texts,
    showLicenses: MutableState<Boolean>,
) {
    GlassNavRow(t.licenses, { showLicenses.value = true }, icon = C0reIcons.info)
}

@Composable
private fun storageClearEpgRow(t: Texts, e: SettingsEnv) {
    // The click callback is not a suspend context, so clearing is launched in e.scope and the
    // click returns at once.
    GlassNavRow(t.stClearEpg, { e.scope.launch { clearEpg(e, t) } }, icon = C0reIcons.epg)
}

@Composable
private fun storageBackupRow(e: SettingsEnv, t: Texts) {
    BackupSection(e.graph, t)
}

/**
 * Desktop.getDesktop is also inside runCatching, so platforms without desktop support fail
 * silently too.
 */
@Composable
private fun aboutOpenFolderRow(t: Texts, dataDir: File) {
    // Failures to open the folder in the system file manager are ignored.
    GlassNavRow(
        t.dataFolder,
        { runCatching { Desktop.getDesktop().open(dataDir) } },
        icon = C0reIcons.download,
    )
}

@Composable
private fun aboutPrivacyRow(t: Texts) {
    // Failures to open the browser are ignored.
    GlassNavRow(
        t.privacy,
        { runCatching { Desktop.getDesktop().browse(URI("https://vendor.example/privacy/")) } },
        icon = C0reIcons.lock,
    )
}

@Composable
fun AboutPage(e: SettingsEnv, dataDir: File, version: String) {
    val t = e.texts
    // Solange die Lizenzseite offen ist, ersetzt sie die Info-Seite.
    val showLicenses = remember { mutableStateOf(false) }
    if (showLicenses.value) {
        // Remembering the close lambda keeps the same instance across recompositions.
        LicensesPage(e, onBack = remember { { showLicenses.value = false } })
        // Returning early keeps the info group and texts from being drawn under the license page.
        return
    }
    SettingsGroup(rows = listOf<@Composable () -> Unit>(
        { aboutVersionRow(t, version) },
        { aboutDataFolderRow(t, dataDir) },
        { aboutOpenFolderRow(t, dataDir) },
        { aboutPrivacyRow(t) },
        { aboutLicensesRow(t, showLicenses) },
    ))
    InfoText(t.aboutText)
    HelpAndChangelog(e)
    CrashReportSection(e)
}

@Composable
private fun epgSyncPageL0(t: Texts, e: SettingsEnv) = ChoiceRow(
    t.stBackgroundSync,
    options = SyncInterval.entries.map { it to if (it == SyncInterval.OFF) t.stSyncOff else t.stEveryHours(it.hours) },
    selected = e.prefs.backgroundSync, onSelect = remember(e) { { v: SyncInterval -> e.updatePrefs { it.copy(backgroundSync = v) } } },
)
@Composable
private fun epgSyncPageL1(t: Texts, e: SettingsEnv) = StepperRow(
    t.stEpgOffset, e.player.epgGlobalOffsetMinutes.toFloat(), range = -180f..180f,
    label = t.stMinutes(e.player.epgGlobalOffsetMinutes), steps = 23, onChange = remember(e) {
        // auf 15-Minuten-Schritte runden
        { v: Float -> e.updatePlayer { it.copy(epgGlobalOffsetMinutes = (v / 15f).roundToInt() * 15) } }
    },
)
private fun epgSyncPageL2Change(e: SettingsEnv, v: Float) {
    // Rounds half up, so 6.5 becomes 7. A NaN value makes roundToInt throw.
    e.updatePrefs { it.copy(epgDaysToKeep = v.roundToInt()) }
}

@Composable
private fun AdvancedBufferRow(t: Texts, e: SettingsEnv) {
    // The stepper works in seconds, from 5 to 60. The label uses integer division, so 7500 ms
    // shows 7.5 on the stepper but "7" in the label.
    StepperRow(
        t.stBuffer,
        e.player.minBufferMs / 1000f,
        5f..60f,
        t.stSeconds(e.player.minBufferMs / 1000),
        10
    ) { setBufferSeconds(e, it) }
}

@Composable
private fun ServicesPageContent(
    t: Texts, e: SettingsEnv, secure: SecureStorage,
    osKey: State<String?>,
    apiKey: MutableState<String>, user: MutableState<String>, pass: MutableState<String>,
) {
    Column(
        Modifier.fillMaxWidth().padding(C0reTheme.spacing.l),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
    ) {
        // The status line follows the stored key in osKey, not the text being edited in the field
        // below.
        Text(
            if (osKey.value.isNullOrBlank()) t.stOpenSubtitlesMissing else t.stOpenSubtitlesConfigured,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        GlassTextField(
            apiKey.value,
            { apiKey.value = it },
            Modifier.fillMaxWidth(),
            t.stOpenSubtitlesKey,
        )
        GlassTextField(
            user.value,
            { user.value = it },
            Modifier.fillMaxWidth(),
            t.stOpenSubtitlesUser,
        )
        GlassTextField(
            pass.value,
            { pass.value = it },
            Modifier.fillMaxWidth(),
            t.stOpenSubtitlesPassword,
            isPassword = true,
        )
        GlassButton(
            onClick =
                remember(e, secure, t) {
                    {
                        // Read before the fields are cleared below, so this reflects what the user
                        // had typed when Save was pressed.
                        val blanked = apiKey.value.isBlank()
                        e.scope.launch(start = CoroutineStart.UNDISPATCHED) { saveOpenSubtitles(secure, e, blanked, t, apiKey, user, pass) }
                        // The input fields are cleared as soon as the save job has been started.
                        apiKey.value = ""
                        user.value = ""
                        pass.value = ""
                    }
                },
            content = { Text(t.stSave) },
        )
    }
}

@Composable
private fun servicesContent(
    t: Texts,
    e: SettingsEnv,
    secure: SecureStorage,
    traktConnectedState: State<Boolean>,
    traktConfiguredState: State<Boolean>,
    clientIdState: MutableState<String>,
    clientSecretState: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(C0reTheme.spacing.l),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
    ) {
        Text(
            text = when {
                // A connected account takes precedence over a merely configured client, so the
                // connected message wins when both are true.
                traktConnectedState.value -> t.stTraktConnected
                traktConfiguredState.value -> t.stTraktConfigured
                else -> t.stTraktMissing
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TraktLogin(
            e = e,
            configured = traktConfiguredState.value,
            connected = traktConnectedState.value,
        )
        GlassTextField(
            value = clientIdState.value,
            onValueChange = remember { { it: String -> clientIdState.value = it } },
            label = t.stTraktClientId,
            modifier = Modifier.fillMaxWidth(),
        )
        GlassTextField(
            value = clientSecretState.value,
            onValueChange = remember { { it: String -> clientSecretState.value = it } },
            label = t.stTraktClientSecret,
            isPassword = true,
            modifier = Modifier.fillMaxWidth(),
        )
        GlassButton(
            onClick = remember(e, secure, t) {
                { e.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    saveTraktClient(secure, e, t, clientIdState, clientSecretState)
                }
                  // The fields are cleared right after the save is launched, without waiting for
                  // the coroutine to finish.
                  clientIdState.value = ""; clientSecretState.value = ""
                }
            },
        ) { Text(t.stTraktSaveClient) }
    }
}
