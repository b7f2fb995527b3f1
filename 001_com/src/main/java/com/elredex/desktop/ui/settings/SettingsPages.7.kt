/*
 * Composable settings rows for subtitle defaults, expert mode and decoder mode. Each row shows a
 * value read from its parameters or from SettingsEnv and writes changes back through updatePlayer
 * or updatePrefs with a copy lambda. Subtitle style edits copy the nested subtitleStyle, so fields
 * other than the edited one keep their current values.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.model.DecoderMode
import com.elredex.core.model.PlayerSettings
import com.elredex.core.model.SubtitleStyle
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stDecoder
import com.elredex.desktop.ui.stDecoderHwOnly
import com.elredex.desktop.ui.stDecoderHwPreferred
import com.elredex.desktop.ui.stDecoderSwPreferred
import com.elredex.desktop.ui.stExpertMode
import com.elredex.desktop.ui.stPercent
import com.elredex.desktop.ui.stPreferredSubtitles
import com.elredex.desktop.ui.stSubtitleBackground
import com.elredex.desktop.ui.stSubtitleBgNone
import com.elredex.desktop.ui.stSubtitleBgSemi
import com.elredex.desktop.ui.stSubtitleBgSolid
import com.elredex.desktop.ui.stSubtitleOutline
import com.elredex.desktop.ui.stSubtitleSize
import kotlin.math.roundToInt

/* Subtitle-default rows + decoder mode. */

@Composable
internal fun subtitleLanguageRow(t: Texts, e: SettingsEnv) {
    // The picked language is stored as-is in preferredSubtitleLanguage.
    LanguageRow(
        t.stPreferredSubtitles,
        e.player.preferredSubtitleLanguage,
    ) { v -> e.updatePlayer { it.copy(preferredSubtitleLanguage = v) } }
}

/**
 * A raw stepper value of 1.27 becomes 12.7, rounds to 13 and is stored as 1.3.
 */
@Composable
internal fun subtitleSizeRow(t: Texts, style: SubtitleStyle, e: SettingsEnv) {
    // The label shows the scale as a whole percent, so 1.25 gives 125 and 0.5 gives 50.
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
internal fun subtitleBackgroundRow(t: Texts, bg: Int, e: SettingsEnv) {
    // The bg index from the caller marks the current choice, and the lambda receives the picked
    // index.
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
            0 -> 0x00000000L
            1 -> 0x80000000L
            else -> 0xFF000000L
        }
        // Any index other than 0 or 1 falls to solid black.
        e.updatePlayer { it.copy(subtitleStyle = it.subtitleStyle.copy(backgroundColor = color)) }
    }
}

@Composable
internal fun subtitleOutlineRow(t: Texts, style: SubtitleStyle, e: SettingsEnv) {
    // The toggle writes only edgeOutline, keeping the other subtitle style fields.
    GlassToggleRow(t.stSubtitleOutline, style.edgeOutline, onCheckedChange = { v ->
        e.updatePlayer { it.copy(subtitleStyle = it.subtitleStyle.copy(edgeOutline = v)) }
    })
}

@Composable
internal fun expertModeRow(t: Texts, e: SettingsEnv) {
    // Expert mode is stored through updatePrefs in prefs, not in the player settings that the
    // other rows edit.
    GlassToggleRow(t.stExpertMode, e.prefs.expertMode, onCheckedChange = { v ->
        e.updatePrefs { it.copy(expertMode = v) }
    })
}

@Composable
internal fun decoderRow(t: Texts, e: SettingsEnv) {
    // The current selection is e.player.decoderMode, and the picked DecoderMode is stored directly
    // with no mapping.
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
 * Sets [PlayerSettings.minBufferMs] and raises [PlayerSettings.maxBufferMs] to at
 * least `new + 10s`, so the minimum buffer never exceeds the maximum.
 */
private fun bufferMsUpdate(ms: Int, it: PlayerSettings): PlayerSettings = it.copy(
    minBufferMs = ms,
    maxBufferMs = maxOf(it.maxBufferMs, ms + 10_000),
)
