/*
 * Renders two settings pages. The About page shows the version and data folder and can switch to a
 * licences view. The EPG sync page edits the background sync interval and a global EPG time
 * offset. Both pages take their labels from the environment's texts, and every change is written
 * back by copying the stored preferences or player state.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.elredex.core.datastore.SyncInterval
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stBackgroundSync
import com.elredex.desktop.ui.stEpgOffset
import com.elredex.desktop.ui.stEveryHours
import com.elredex.desktop.ui.stMinutes
import com.elredex.desktop.ui.stSyncOff
import java.io.File
import kotlin.math.roundToInt

@Composable
internal fun AboutPage(e: SettingsEnv, dataDir: File, version: String) {
    val t = e.texts
    // While open, the licences page replaces the About page.
    var showLicenses by remember { mutableStateOf(false) }
    // Returning early means the About group is not composed while the licences page is open. The
    // back callback resets the remembered flag.
    if (showLicenses) {
        LicensesPage(e) { showLicenses = false }
        return
    }
    SettingsGroup(items = listOf(
        { SettingsRow(t.versionLabel, version) { Text(version, style = MaterialTheme.typography.caption) } },
        { CopyRow(t.dataFolder, dataDir.absolutePath) },
        { OpenRow(t.openDataFolder, dataDir) },
        { ActionRow(t.reportBug, t.reportBugSub) {} },
        { ActionRow(t.licenses, t.licensesSub) { showLicenses = true } },
    ))
    InfoText(t.aboutText)
}

@Composable
internal fun EpgSyncPage(e: SettingsEnv) {
    val t = e.texts
    // The callbacks are remembered per environment. The offset snaps to multiples of 15, for
    // example 37 gives 37/15 = 2.47, which rounds to 2, giving 30 minutes.
    SettingsGroup(t.epg, null, listOf(
        {
            // The OFF option gets the "off" label. Each other interval is labelled with its hour
            // count.
            ChoiceRow(t.stBackgroundSync, SyncInterval.entries.map { it to if (it == SyncInterval.OFF) t.stSyncOff else t.stEveryHours(it.hours) },
                selected = e.prefs.backgroundSync, onSelect = remember(e) { { v -> e.updatePrefs { it.copy(backgroundSync = v) } } })
        },
        {
            // 23 steps: 15-minute increments across -180..180.
            StepperRow(t.stEpgOffset, e.player.epgGlobalOffsetMinutes.toFloat(), -180f..180f, t.stMinutes(e.player.epgGlobalOffsetMinutes),
                23,
                onChange = remember(e) { { v -> e.updatePlayer { it.copy(epgGlobalOffsetMinutes = (v / 15f).roundToInt() * 15) } } })
        },
    ))
    InfoText(t.epgOffsetHelp)
}
