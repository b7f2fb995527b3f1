/*
 * Builds the EPG and appearance rows of the settings screen. Each row reads its current value from
 * e.prefs and writes changes through e.updatePrefs, which receives a copy of the prefs with one or
 * two fields replaced. Stepper values arrive as floats and are rounded back to integers, and the
 * theme row maps the themeMode and oledBlack fields to a single choice key.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.core.datastore.ThemeMode
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stDays
import com.elredex.desktop.ui.stEpgKeep
import com.elredex.desktop.ui.stGlass
import com.elredex.desktop.ui.stMinutes
import com.elredex.desktop.ui.stReminderLead
import com.elredex.desktop.ui.stReminders
import com.elredex.desktop.ui.stTheme
import com.elredex.desktop.ui.stThemeDark
import com.elredex.desktop.ui.stThemeLight
import com.elredex.desktop.ui.stThemeOled
import com.elredex.desktop.ui.stThemeSystem
import com.elredex.desktop.ui.stWifiOnly
import kotlin.math.roundToInt

/**
 * The stepper's float is rounded to the nearest whole day before it is stored, so 6.6 is saved as
 * 7.
 */
@Composable
private fun epgKeepRow(t: Texts, e: SettingsEnv) = StepperRow(
    label = t.stEpgKeep, value = e.prefs.epgDaysToKeep.toFloat(), range = 1f..14f, steps = 12,
    display = t.stDays(e.prefs.epgDaysToKeep),
    set = { v -> e.updatePrefs { p -> p.copy(epgDaysToKeep = v.roundToInt()) } },
)
@Composable
private fun epgRemindersRow(t: Texts, e: SettingsEnv) = GlassToggleRow(
    t.stReminders, e.prefs.remindersEnabled, { e.updatePrefs { p -> p.copy(remindersEnabled = it) } },
)
/**
 * The value is snapped to the nearest multiple of five minutes: 12.4 / 5 = 2.48 rounds to 2, so 10
 * is stored.
 */
@Composable
private fun epgLeadRow(t: Texts, e: SettingsEnv) = StepperRow(
    label = t.stReminderLead, value = e.prefs.reminderLeadMinutes.toFloat(), range = 0f..30f, steps = 5,
    display = t.stMinutes(e.prefs.reminderLeadMinutes),
    set = { v -> e.updatePrefs { p -> p.copy(reminderLeadMinutes = ((v / 5f).roundToInt() * 5)) } },
)
@Composable
private fun epgWifiRow(t: Texts, e: SettingsEnv) = GlassToggleRow(
    t.stWifiOnly, e.prefs.syncWifiOnly, { e.updatePrefs { p -> p.copy(syncWifiOnly = it) } },
)

// ── Appearance ─────────────────────────────────────────────────────────────────

@Composable
private fun appearanceThemeRow(t: Texts, e: SettingsEnv) = ChoiceRow(
    label = t.stTheme,
    choices = listOf("system" to t.stThemeSystem, "light" to t.stThemeLight, "dark" to t.stThemeDark, "oled" to t.stThemeOled),
    selected = when {
        // SYSTEM and LIGHT are checked before oledBlack, so a leftover oledBlack = true only shows
        // as "oled" when the mode is neither of them.
        e.prefs.themeMode == ThemeMode.SYSTEM -> "system"
        e.prefs.themeMode == ThemeMode.LIGHT -> "light"
        e.prefs.oledBlack -> "oled"
        else -> "dark"
    },
    onSelect = { k -> e.updatePrefs {
        // The "oled" and "dark" keys both store DARK and differ only in oledBlack. "system" and
        // "light" leave oledBlack as it was, and any unknown key is treated as "dark".
        when (k) {
            "system" -> it.copy(themeMode = ThemeMode.SYSTEM)
            "light" -> it.copy(themeMode = ThemeMode.LIGHT)
            "oled" -> it.copy(themeMode = ThemeMode.DARK, oledBlack = true)
            else -> it.copy(themeMode = ThemeMode.DARK, oledBlack = false)
        }
    } },
)
@Composable
private fun appearanceGlassRow(t: Texts, e: SettingsEnv) = GlassToggleRow(
    t.stGlass, e.prefs.glassEffects, { e.updatePrefs { p -> p.copy(glassEffects = it) } },
)
