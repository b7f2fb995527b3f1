package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.FrameRateMode
import com.elredex.core.model.UserAgents
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.UserAgentPicker
import com.elredex.desktop.ui.stDefaultUserAgent
import com.elredex.desktop.ui.stFrameRate
import com.elredex.desktop.ui.stFrameRateAlways
import com.elredex.desktop.ui.stFrameRateOff
import com.elredex.desktop.ui.stFrameRateSeamless
import com.elredex.desktop.ui.stMaxReconnects
import com.elredex.desktop.ui.stPreferredAudio
import com.elredex.desktop.ui.stSeekStep
import com.elredex.desktop.ui.stSmartReconnect
import com.elredex.desktop.ui.stSeconds
import kotlin.math.roundToInt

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

private fun setTunneledPlayback(env: SettingsEnv, value: Boolean) {
    env.updatePlayer { it.copy(tunneledPlayback = value) }
}
