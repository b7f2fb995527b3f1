/*
 * Settings rows for the About and Storage sections, built as composable extension functions on
 * SettingsEnv or ColumnScope over shared GlassInfoRow and GlassNavRow components, with labels
 * drawn from Texts. The rows that act on something reach SettingsEnv for the player, snackbar and
 * coroutine scope, or use java.awt.Desktop to open the data folder or the privacy page.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elredex.core.designsystem.component.GlassInfoRow
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stClearEpg
import com.elredex.desktop.ui.stVersion
import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlinx.coroutines.launch

/**
 * Clears the player's EPG first, then confirms with a snackbar; being suspend, it needs a
 * coroutine caller.
 */
internal suspend fun clearEpg(e: SettingsEnv, t: Texts) {
    e.player.clearEpg()
    e.snackbar.show(t.stCleared)
}

@Composable
private fun SettingsEnv.aboutVersionRow(t: Texts, version: String) {
    GlassInfoRow(C0reIcons.Info, t.stVersion, "ElreDex $version")
}

@Composable
private fun SettingsEnv.aboutDataFolderRow(t: Texts, dataDir: File) {
    GlassInfoRow(C0reIcons.Download, t.dataFolder, dataDir.absolutePath)
}

@Composable
private fun SettingsEnv.aboutLicensesRow(
    t: Texts,
    showLicenses: MutableState<Boolean>,
) {
    // Only sets the flag to true; hiding the licenses again is left to whoever reads showLicenses.
    GlassNavRow(t.licenses, { showLicenses.value = true }, icon = C0reIcons.Info)
}

@Composable
private fun ColumnScope.storageClearEpgRow(t: Texts, e: SettingsEnv) {
    // The click handler is not suspend, so clearEpg runs in a coroutine launched on the
    // environment's scope.
    GlassNavRow(t.stClearEpg, { e.scope.launch { clearEpg(e, t) } }, icon = C0reIcons.Epg)
}

@Composable
private fun ColumnScope.storageBackupRow(e: SettingsEnv, t: Texts) {
    BackupSection(e.graph, t)
}

@Composable
private fun ColumnScope.aboutOpenFolderRow(t: Texts, dataDir: File) {
    // Failures to open the folder in the system file manager are ignored.
    GlassNavRow(
        t.dataFolder,
        { runCatching { Desktop.getDesktop().open(dataDir) } },
        icon = C0reIcons.Download,
    )
}

@Composable
private fun ColumnScope.aboutPrivacyRow(t: Texts) {
    // Failures to open the browser are ignored.
    GlassNavRow(
        t.privacy,
        { runCatching { Desktop.getDesktop().browse(URI("https://vendor.example/privacy/")) } },
        icon = C0reIcons.Lock,
    )
}
