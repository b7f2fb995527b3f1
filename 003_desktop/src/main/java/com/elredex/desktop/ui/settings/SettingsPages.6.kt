package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.model.DecoderMode
import com.elredex.core.model.SubtitleStyle
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.getStDecoder
import com.elredex.desktop.ui.getStDecoderHwOnly
import com.elredex.desktop.ui.getStDecoderHwPreferred
import com.elredex.desktop.ui.getStDecoderSwPreferred
import com.elredex.desktop.ui.getStExpertMode
import com.elredex.desktop.ui.getStPreferredSubtitles
import com.elredex.desktop.ui.getStSubtitleBackground
import com.elredex.desktop.ui.getStSubtitleBgNone
import com.elredex.desktop.ui.getStSubtitleBgSemi
import com.elredex.desktop.ui.getStSubtitleBgSolid
import com.elredex.desktop.ui.getStSubtitleOutline
import com.elredex.desktop.ui.getStSubtitleSize
import com.elredex.desktop.ui.stPercent
import kotlin.math.roundToInt

@Composable
private fun subtitlesLanguageRow(t: Texts, e: SettingsEnv) {
    val player = e.player
    LanguageRow(
        t.getStPreferredSubtitles(),
        player.preferredSubtitleLanguage,
        onApply = { v -> setSubtitleLanguage(e, v) },
    )
}

@Composable
private fun subtitlesSizeRow(t: Texts, style: SubtitleStyle, e: SettingsEnv) {
    val env = e
    // The label shows the scale as a percent, e.g. 1.25 shows 125.
    StepperRow(
        label = t.getStSubtitleSize(),
        value = style.textSizeScale,
        range = 0.5f..2.0f,
        display = stPercent(t, (style.textSizeScale * 100).roundToInt()),
        steps = 14,
        onChange = { v ->
            env.updatePlayer {
                // Snapping example: 1.23 becomes 12.3, rounds to 12, then gives 1.2.
                it.copy(
                    subtitleStyle = it.subtitleStyle.copy(
                        // Snap to 0.1 steps so the knob stays on tidy values.
                        textSizeScale = (v * 10).roundToInt() / 10f,
                    ),
                )
            }
        },
    )
}

@Composable
private fun subtitlesBackgroundRow(t: Texts, bg: Int, e: SettingsEnv) {
    val env = e
    ChoiceRow(
        label = t.getStSubtitleBackground(),
        options = listOf(
            0 to t.getStSubtitleBgNone(),
            1 to t.getStSubtitleBgSemi(),
            2 to t.getStSubtitleBgSolid(),
        ),
        value = bg,
        onChange = { v ->
            // Maps the chosen option to an ARGB background color.
            val color = when (v) {
                0 -> 0L
                // Alpha 0x80 is 128 of 255, about half-opaque black; 0 is fully transparent and
                // any other option gives opaque black.
                1 -> 0x80000000L
                else -> 0xFF000000L
            }
            env.updatePlayer {
                it.copy(subtitleStyle = it.subtitleStyle.copy(backgroundColor = color))
            }
        },
    )
}

@Composable
private fun subtitlesOutlineRow(t: Texts, style: SubtitleStyle, e: SettingsEnv) {
    val env = e
    GlassToggleRow(
        title = t.getStSubtitleOutline(),
        checked = style.edgeOutline,
        onChange = { v -> env.updatePlayer { it.copy(subtitleStyle = it.subtitleStyle.copy(edgeOutline = v)) } },
    )
}

@Composable
private fun advancedExpertRow(t: Texts, e: SettingsEnv) {
    val env = e
    // Expert mode lives in prefs, not in the player settings.
    GlassToggleRow(
        title = t.getStExpertMode(),
        checked = env.prefs.expertMode,
        onChange = { v -> env.updatePrefs { it.copy(expertMode = v) } },
    )
}

@Composable
private fun advancedDecoderRow(t: Texts, e: SettingsEnv) {
    val env = e
    ChoiceRow(
        label = t.getStDecoder(),
        options = listOf(
            DecoderMode.HARDWARE_PREFERRED to t.getStDecoderHwPreferred(),
            DecoderMode.HARDWARE_ONLY to t.getStDecoderHwOnly(),
            DecoderMode.SOFTWARE_PREFERRED to t.getStDecoderSwPreferred(),
        ),
        value = e.player.decoderMode,
        onChange = { v -> env.updatePlayer { it.copy(decoderMode = v) } },
    )
}

/**
 * Whole seconds become milliseconds, e.g. 2.6 rounds to 3, giving 3000 ms. The max buffer is
 * raised to at least min plus 10 s, so max never falls below min; a larger existing max is kept.
 */
private fun setBufferSeconds(e: SettingsEnv, v: Float) = with(e) {
    val ms = (v.roundToInt() * 1000)
    updatePlayer { it.copy(minBufferMs = ms, maxBufferMs = maxOf(it.maxBufferMs, ms + 10_000)) }
}
