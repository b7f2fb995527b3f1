package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import com.elredex.core.datastore.ThemeMode
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stDays
import com.elredex.desktop.ui.stDynamicColor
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

// The EPG sync rows and the appearance rows of the settings pages,
// each as a composable with its preference update.
@Composable
private fun epgKeepRow(t: Texts, e: SettingsEnv) {
    // Range 1..14 whole days; the stored value is an Int.
    StepperRow(
        label      = t.stEpgKeep,
        value      = e.prefs.epgDaysToKeep.toFloat(),
        range      = 1f..14f,
        valueLabel = t.stDays(e.prefs.epgDaysToKeep),
        steps      = 12,
        onChange   = { epgKeepChanged(e, it) },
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
        label      = t.stReminderLead,
        value      = e.prefs.reminderLeadMinutes.toFloat(),
        range      = 0f..30f,
        valueLabel = t.stMinutes(e.prefs.reminderLeadMinutes),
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
