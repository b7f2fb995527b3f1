/*
 * Builds the appearance and playback settings pages as Compose sections of rows. Each row reads
 * its current value from the SettingsEnv snapshot, either prefs or player. On change, it hands
 * back an updated copy: prefs go through onPrefsChange, and player settings through an
 * updatePlayer transform. No state is held here, so the rows show whatever values the env holds.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.model.FrameRateMode
import com.elredex.desktop.ui.stDynamicColor
import com.elredex.desktop.ui.stFrameRate
import com.elredex.desktop.ui.stFrameRateAlways
import com.elredex.desktop.ui.stFrameRateOff
import com.elredex.desktop.ui.stFrameRateSeamless
import com.elredex.desktop.ui.stHwDecoding
import com.elredex.desktop.ui.stMaxReconnects
import com.elredex.desktop.ui.stPreferredAudio
import com.elredex.desktop.ui.stSeekStep
import com.elredex.desktop.ui.stSeconds
import com.elredex.desktop.ui.stSmartReconnect
import kotlin.math.roundToInt

@Composable
fun AppearancePage(e: SettingsEnv) {
    val t = e.t
    val page = SettingsPage.APPEARANCE
    Section(t, page) {
        GlassToggleRow(t.stDynamicColor, e.prefs.dynamicColor) { appearanceDynamicColorChanged(e, it) }
    }
}

private fun appearanceDynamicColorChanged(e: SettingsEnv, v: Boolean) {
    // copy replaces only dynamicColor and keeps every other preference.
    e.onPrefsChange(e.prefs.copy(dynamicColor = v))
}

private fun playbackHardwareDecodingChanged(e: SettingsEnv, v: Boolean) {
    // updatePlayer receives a transform of the current player settings, not a finished value.
    e.updatePlayer { it.copy(hardwareDecoding = v) }
}

@Composable
fun PlaybackPage(e: SettingsEnv) {
    val t = e.t
    val page = SettingsPage.PLAYBACK
    Section(t, page) {
        // The seek step is shown in seconds but stored in milliseconds.
        StepperRow(
            label = t.stSeekStep,
            value = e.player.seekIncrementMs / 1000f,
            range = 5f..60f,
            formatted = stSeconds(t, e.player.seekIncrementMs / 1000),
            steps = 10,
        ) { e.updatePlayer { p -> p.copy(seekIncrementMs = (it.roundToInt() * 1000)) } }
        // The chosen language replaces preferredAudioLanguage through the same copy pattern.
        LanguageRow(t.stPreferredAudio, e.player.preferredAudioLanguage) { e.updatePlayer { p -> p.copy(preferredAudioLanguage = it) } }
        GlassToggleRow(t.stSmartReconnect, e.player.smartReconnect) { e.updatePlayer { p -> p.copy(smartReconnect = it) } }
        // roundToInt turns the float stepper value into an attempt count, so 7.6 stores 8.
        StepperRow(
            label = t.stMaxReconnects,
            value = e.player.maxReconnectAttempts.toFloat(),
            range = 1f..20f,
            formatted = e.player.maxReconnectAttempts.toString(),
            steps = 18,
        ) { e.updatePlayer { p -> p.copy(maxReconnectAttempts = it.roundToInt()) } }
        // Each FrameRateMode is paired with its label, and the stored mode marks the current
        // choice.
        ChoiceRow(
            t.stFrameRate,
            listOf(FrameRateMode.OFF to t.stFrameRateOff, FrameRateMode.SEAMLESS to t.stFrameRateSeamless, FrameRateMode.ALWAYS to t.stFrameRateAlways),
            e.player.frameRateMode,
        ) { playbackFrameRateChanged(e, it) }
        // Reuses a named handler, like the frame-rate row, instead of an inline copy.
        GlassToggleRow(t.stHwDecoding, e.player.hardwareDecoding) { playbackHardwareDecodingChanged(e, it) }
    }
}

private fun playbackFrameRateChanged(e: SettingsEnv, v: FrameRateMode) {
    e.updatePlayer { it.copy(frameRateMode = v) }
}
