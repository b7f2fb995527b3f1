/*
 * Renders the settings page for external players: a list of players the launcher finds, a choice
 * of default player, removal of custom players, adding a custom executable, and a switch for
 * offering external playback after a playback error. Loading runs in a LaunchedEffect keyed on a
 * reload counter, which calls the launcher on the IO dispatcher. Rescan, removal and a successful
 * add each bump that counter to reload. The chosen default, the error-offer switch and the
 * invalid-file flag are local Compose state, and each is also written to the launcher when the
 * user changes it.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassRadioRow
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.external.ExternalPlayer
import com.elredex.desktop.external.ExternalPlayerKind
import com.elredex.desktop.external.ExternalPlayerLauncher
import com.elredex.desktop.ui.extAddCustom
import com.elredex.desktop.ui.extBack
import com.elredex.desktop.ui.extChooseExecutable
import com.elredex.desktop.ui.extCustomInvalid
import com.elredex.desktop.ui.extDefaultHint
import com.elredex.desktop.ui.extDetected
import com.elredex.desktop.ui.extNone
import com.elredex.desktop.ui.extOfferOnError
import com.elredex.desktop.ui.extOfferOnErrorHint
import com.elredex.desktop.ui.extRemove
import com.elredex.desktop.ui.extRescan
import com.elredex.desktop.ui.extScanning
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Externe Player: erkannte Player mit Radio-Auswahl (= Standard) + benutzerdefinierter Player
 * (hinzufügen/entfernen) + Fallback-Schalter.
 */
@Composable
internal fun ExternalPlayersPage(e: SettingsEnv, launcher: ExternalPlayerLauncher, onBack: () -> Unit) {
    val t = e.texts
    // Null until the first load finishes, which is the only time the scanning text shows. Later
    // reloads never reset it, so the old list stays on screen until the new one replaces it.
    var players by remember { mutableStateOf<List<ExternalPlayer>?>(null) }
    // The first load passes false to launcher.players and every later load passes true, because
    // any bump makes the counter greater than zero.
    var reload by remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf<String?>(null) }
    // Read from the launcher once, when the page first composes, and kept in step afterwards by
    // the toggle's callback.
    var offer by remember { mutableStateOf(launcher.offerOnPlaybackError) }

    LaunchedEffect(reload) {
        players = withContext(Dispatchers.IO) { launcher.players(reload > 0) }
        // Stays null when the launcher reports no default, so no radio row is shown as selected.
        selected = withContext(Dispatchers.IO) { launcher.defaultPlayer()?.id }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s), verticalAlignment = Alignment.Top) {
        GlassButton(onClick = onBack, style = GlassButtonStyle.Ghost, icon = C0reIcons.back) { Text(t.extBack) }
        GlassButton(onClick = { reload++ }, style = GlassButtonStyle.Ghost, icon = C0reIcons.refresh) { Text(t.extRescan) }
    }

    val current = players
    if (current == null) {
        InfoText(t.extScanning)
    } else {
        SettingsGroup(
            title = t.extDetected,
            footnote = t.extDefaultHint,
            rows = if (current.isEmpty()) {
                // An empty result still gives the group one row, so the "none" text appears in
                // place of radio buttons.
                listOf<@Composable () -> Unit>({ InfoText(t.extNone) })
            } else {
                current.map<ExternalPlayer, @Composable () -> Unit> { p ->
                    {
                        // Custom players also show their executable, e.g. name "Player" and
                        // executable "/opt/bin/player" give "Player (/opt/bin/player)".
                        val label = if (p.kind == ExternalPlayerKind.CUSTOM) "${p.name} (${p.executable})" else p.name
                        GlassRadioRow(
                            label = label,
                            selected = p.id == selected,
                            onClick = { launcher.setDefault(p); selected = p.id },
                        )
                    }
                }
            },
        )
        // Only custom players get a remove button, listed in their own group below the radio list.
        val customs = current.filter { it.kind == ExternalPlayerKind.CUSTOM }
        if (customs.isNotEmpty()) {
            SettingsGroup(rows = customs.map<ExternalPlayer, @Composable () -> Unit> { p ->
                {
                    // Clears the local selection if the removed player was the default, then
                    // reloads the list.
                    GlassButton(onClick = {
                        launcher.removeCustom(p)
                        if (selected == p.id) selected = null
                        reload++
                    }, style = GlassButtonStyle.Ghost) { Text("${t.extRemove}: ${p.name}") }
                }
            })
        }
    }

    // Reset at the start of every add attempt, so an old error doesn't stay after a new pick.
    var invalid by remember { mutableStateOf(false) }
    // The AWT dialog is modal: the click handler blocks until it closes. file and directory are
    // null on cancel, and dispose frees the native window.
    GlassButton(onClick = {
        invalid = false
        val dialog = FileDialog(null as Frame?, t.extChooseExecutable, FileDialog.LOAD)
        dialog.isVisible = true
        val file = dialog.file
        val dir = dialog.directory
        dialog.dispose()
        if (file != null && dir != null) {
            val path = File(dir, file).path
            // A null result from addCustom means the path was rejected. The error text then shows
            // and no reload happens.
            if (launcher.addCustom(path) != null) reload++ else invalid = true
        }
    }, style = GlassButtonStyle.Secondary) { Text(t.extAddCustom) }
    if (invalid) Text(t.extCustomInvalid, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)

    SettingsGroup(
        footnote = t.extOfferOnErrorHint,
        rows = listOf<@Composable () -> Unit>({
            // Each flip updates the local switch state and writes the value through to the
            // launcher.
            GlassToggleRow(t.extOfferOnError, offer, { v -> offer = v; launcher.offerOnPlaybackError = v })
        }),
    )
}
