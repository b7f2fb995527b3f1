package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
fun AboutPage(e: SettingsEnv, dataDir: File, version: String) {
    val t = e.texts
    // Solange die Lizenzseite offen ist, ersetzt sie die Info-Seite.
    var showLicenses by remember { mutableStateOf(false) }
    if (showLicenses) {
        // Remembering the close lambda keeps the same instance across recompositions.
        LicensesPage(e, onClose = remember { { showLicenses = false } })
        // Returning early keeps the info group and texts from being drawn under the license page.
        return
    }
    SettingsGroup(items = listOf<@Composable () -> Unit>(
        { aboutPageL5(t, version) },
        { aboutPageL6(t, dataDir) },
        { aboutPageL7(t, dataDir) },
        { aboutPageL8(t) },
        { aboutPageL9(t, { showLicenses }, { showLicenses = it }) },
    ))
    InfoText(t.aboutText)
    HelpAndChangelog(e)
    CrashReportSection(e)
}

private fun servicesPageLambda0(osKey: State<String>): String = osKey.value
private fun servicesPageLambda1(traktConfigured: State<Boolean>): Boolean = traktConfigured.value
private fun servicesPageLambda2(traktConnected: State<Boolean>): Boolean = traktConnected.value
internal fun servicesPageLambda4(apiKey: MutableState<String>): String = apiKey.value
private fun servicesPageLambda5(apiKey: MutableState<String>, it: String): Unit { apiKey.value = it }
internal fun servicesPageLambda7(user: MutableState<String>): String = user.value
private fun servicesPageLambda8(user: MutableState<String>, it: String): Unit { user.value = it }
internal fun servicesPageLambda10(pass: MutableState<String>): String = pass.value
private fun servicesPageLambda11(pass: MutableState<String>, it: String): Unit { pass.value = it }
internal fun servicesPageLambda13(clientId: MutableState<String>): String = clientId.value
private fun servicesPageLambda14(clientId: MutableState<String>, it: String): Unit { clientId.value = it }
internal fun servicesPageLambda16(clientSecret: MutableState<String>): String = clientSecret.value
private fun servicesPageLambda17(clientSecret: MutableState<String>, it: String): Unit { clientSecret.value = it }
@Composable
private fun epgSyncPageL0(t: Texts, e: SettingsEnv) = ChoiceRow(
    t.stBackgroundSync,
    options = SyncInterval.entries.map { it to if (it == SyncInterval.OFF) t.stSyncOff else t.stEveryHours(it.hours) },
    current = e.prefs.backgroundSync, onChange = remember(e) { { v: SyncInterval -> e.updatePrefs { it.copy(backgroundSync = v) } } },
)
@Composable
private fun epgSyncPageL1(t: Texts, e: SettingsEnv) = StepperRow(
    t.stEpgOffset, e.player.epgGlobalOffsetMinutes.toFloat(), range = -180f..180f,
    format = t.stMinutes(e.player.epgGlobalOffsetMinutes), steps = 23, onChange = remember(e) {
        // auf 15-Minuten-Schritte runden
        { v: Float -> e.updatePlayer { it.copy(epgGlobalOffsetMinutes = (v / 15f).roundToInt() * 15) } }
    },
)
private fun epgSyncPageL2Change(e: SettingsEnv, v: Float) {
    // Rounds half up, so 6.5 becomes 7. A NaN value makes roundToInt throw.
    e.updatePrefs { it.copy(epgDaysToKeep = v.roundToInt()) }
}
