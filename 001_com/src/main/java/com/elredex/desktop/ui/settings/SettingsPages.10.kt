/*
 * Builds the private rows of a settings page, each a glass nav or info row. Action rows take what
 * they need from a shared SettingsEnv: the image-cache row uses Coil's singleton loader, and the
 * EPG row launches on the env's coroutine scope. Both report back through e.message. Desktop
 * actions wrap their calls in runCatching.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import coil3.PlatformContext
import coil3.SingletonImageLoader
import com.elredex.core.designsystem.component.GlassInfoRow
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stClearEpg
import com.elredex.desktop.ui.stClearImageCache
import com.elredex.desktop.ui.stMsgEpgCleared
import com.elredex.desktop.ui.stMsgImageCacheCleared
import com.elredex.desktop.ui.stVersion
import java.awt.Desktop
import java.io.File
import java.net.URI
import kotlinx.coroutines.launch

@Composable
private fun clearImageCacheRow(t: Texts, platform: PlatformContext, e: SettingsEnv) {
    // memoryCache and diskCache are nullable, so a cache the loader lacks is skipped, and the
    // message still shows.
    GlassNavRow(
        icon = C0reIcons.Delete, title = t.stClearImageCache,
        onClick = {
            // Drop both the in-memory and on-disk image caches, then confirm.
            val loader = SingletonImageLoader.get(platform)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
            e.message(t.stMsgImageCacheCleared)
        },
    )
}

@Composable
private fun clearEpgRow(t: Texts, e: SettingsEnv) {
    GlassNavRow(
        icon = C0reIcons.Epg, title = t.stClearEpg,
        onClick = {
            e.scope.launch {
                // clear() runs inside the coroutine, so the message below is sent only after it
                // returns and is skipped if it throws.
                e.graph.epgRepository.clear()
                e.message(t.stMsgEpgCleared)
            }
        },
    )
}

@Composable
private fun backupRow(e: SettingsEnv, t: Texts) {
    BackupSection(graph = e.graph, t = t)
}

@Composable
private fun versionRow(t: Texts, version: String) {
    GlassInfoRow(icon = C0reIcons.Info, label = t.stVersion, value = "ElreDex $version")
}

@Composable
private fun dataFolderRow(t: Texts, dataDir: File) {
    // absolutePath shows the full location even if dataDir was given relative.
    GlassInfoRow(icon = C0reIcons.Download, label = t.dataFolder, value = dataDir.absolutePath)
}

@Composable
private fun openDataFolderRow(t: Texts, dataDir: File) {
    // runCatching drops any Desktop failure, such as an unsupported platform, so a click may
    // silently do nothing.
    GlassNavRow(
        icon = C0reIcons.Download, title = t.dataFolder,
        onClick = { runCatching { Desktop.getDesktop().open(dataDir) } },
    )
}

@Composable
private fun privacyRow(t: Texts) {
    // A failed browser launch is dropped the same way as in the folder row.
    GlassNavRow(
        icon = C0reIcons.Lock, title = t.privacy,
        onClick = { runCatching { Desktop.getDesktop().browse(URI("https://app.example/privacy/")) } },
    )
}

@Composable
private fun licensesRow(t: Texts, showLicenses: MutableState<Boolean>) {
    // The row only sets the flag; the holder of showLicenses shows the licenses and clears it.
    GlassNavRow(icon = C0reIcons.Info, title = t.licenses, onClick = { showLicenses.value = true })
}
