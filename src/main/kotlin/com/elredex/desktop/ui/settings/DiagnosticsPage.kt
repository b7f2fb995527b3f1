/*
 * Shows a settings page of diagnostics sections built by SystemDiagnostics, with controls to go
 * back, run the capability probe again, and export or copy a report. DiagnosticsPage keeps the
 * capability result in Compose state. A counter drives a LaunchedEffect that probes on the IO
 * dispatcher and writes the result back, which rebuilds the section list. Each section goes to
 * DiagnosticsCard, which keeps its own expansion and filter state. Export and copy build the
 * report text on the click from the current capabilities. Export then chooses and writes the file
 * in the settings scope and reports the outcome through e.message.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier

import com.elredex.core.common.diag.DiagnosticsSection
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassSection
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.diag.MpvCapabilities
import com.elredex.desktop.diag.SystemDiagnostics
import com.elredex.desktop.mpv.RenderMode
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.diagBack
import com.elredex.desktop.ui.diagCopied
import com.elredex.desktop.ui.diagCopy
import com.elredex.desktop.ui.diagCount
import com.elredex.desktop.ui.diagExportJson
import com.elredex.desktop.ui.diagExportText
import com.elredex.desktop.ui.diagLoading
import com.elredex.desktop.ui.diagMore
import com.elredex.desktop.ui.diagPrivacyNote
import com.elredex.desktop.ui.diagRefresh
import com.elredex.desktop.ui.diagSaveFailed
import com.elredex.desktop.ui.diagSaved
import com.elredex.desktop.ui.diagSearch

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Per-section item budget in the viewer; the rest is summarized in one line. */
private const val MAX_SHOWN_ITEMS = 200
/** Filter field shows when a section has more items than this. */
private const val SEARCH_THRESHOLD = 12

@Composable
fun DiagnosticsPage(e: SettingsEnv, renderMode: RenderMode, version: String, onBack: () -> Unit) {
    val t = e.texts
    // Seeded from the in-process cache; while loading, a loading line is shown.
    var caps by remember { mutableStateOf(SystemDiagnostics.cachedCapabilities()) }
    var loading by remember { mutableStateOf(false) }
    // A non-zero counter triggers a capability load; Refresh increments it.
    var reload by remember { mutableIntStateOf(if (SystemDiagnostics.cachedCapabilities() == null) 1 else 0) }
    // The effect is keyed on the counter, so each increment starts a new probe. A starting value
    // of 0, when a cache exists, skips probing on first composition.
    LaunchedEffect(reload) {
        if (reload == 0) return@LaunchedEffect
        loading = true
        // The probe runs off the UI thread. caps keeps its previous value until the result is
        // assigned.
        caps = withContext(Dispatchers.IO) { probeMpvCapabilities() }
        loading = false
    }
    val capabilities = caps
    // The section list is rebuilt only when the capabilities, render mode, version or t.de change,
    // not on every recomposition.
    val sections = remember(capabilities, renderMode, version, t.de) {
        SystemDiagnostics.sections(version, renderMode, caps, t.de)
    }

    Row(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
        GlassButton(onClick = onBack, style = GlassButtonStyle.Ghost, icon = C0reIcons.back) {
            Text(t.diagBack)
        }
        GlassButton(
            onClick = { if (!loading) reload++ },
            style = GlassButtonStyle.Ghost,
            icon = C0reIcons.refresh,
            enabled = !loading,
        ) { Text(t.diagRefresh) }
    }
    if (loading) {
        Text(
            t.diagLoading,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The first three sections start expanded.
    sections.forEachIndexed { index, section ->
        DiagnosticsCard(e, section, startExpanded = index < 3)
    }
    // The whole button row is one composable passed to SettingsGroup, with a null first argument
    // and the privacy note.
    SettingsGroup(null, t.diagPrivacyNote, listOf<@Composable () -> Unit>({
        Row(
            Modifier.fillMaxWidth().padding(C0reTheme.spacing.l),
            horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The handlers read caps at click time. Before any probe has finished, the report is
            // built with null capabilities.
            GlassButton(onClick = { exportDiagnostics(version, renderMode, e, t, caps, json = false) }) {
                Text(t.diagExportText)
            }
            GlassButton(
                onClick = { exportDiagnostics(version, renderMode, e, t, caps, json = true) },
                style = GlassButtonStyle.Secondary,
            ) { Text(t.diagExportJson) }
            GlassButton(
                onClick = { copyDiagnostics(version, renderMode, e, t, caps) },
                style = GlassButtonStyle.Secondary,
            ) { Text(t.diagCopy) }
        }
    }))
}

// Collapsible section with an optional filter; expansion and filter state are keyed on the
// section title.
@Composable
private fun DiagnosticsCard(e: SettingsEnv, section: DiagnosticsSection, startExpanded: Boolean) {
    val t = e.texts
    // State is keyed on the title, so a section whose title changes gets fresh state: it starts at
    // startExpanded with an empty query.
    var expanded by remember(section.title) { mutableStateOf(startExpanded) }
    var query by remember(section.title) { mutableStateOf("") }
    // An empty item list gives an empty summary, so the header shows only the toggle sign. For
    // example, 5 items show diagCount(5).
    val summary = if (section.items.isEmpty()) "" else t.diagCount(section.items.size)
    GlassSection {
        Row(
            Modifier.fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(C0reTheme.spacing.l),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(section.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(
                if (expanded) "$summary  –" else "$summary  +",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (expanded) {
            Column(
                Modifier.fillMaxWidth()
                    .padding(horizontal = C0reTheme.spacing.l)
                    .padding(bottom = C0reTheme.spacing.l),
                verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
            ) {
                // Only the raw item lines are filterable; the key/value rows are always shown.
                for ((k, v) in section.entries) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
                        Text(k, Modifier.weight(0.35f), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(v, Modifier.weight(0.65f), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The filter field shows only above 12 items. With 12 or fewer there is no field,
                // so the query normally stays empty and every item is listed.
                if (section.items.size > SEARCH_THRESHOLD) {
                    GlassTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = t.diagSearch, leadingIcon = C0reIcons.search)
                }
                // Matching is a case-insensitive substring test. A blank query, including one of
                // only spaces, means no filtering.
                val filtered = if (query.isBlank()) section.items
                    else section.items.filter { it.contains(query, ignoreCase = true) }
                filtered.take(MAX_SHOWN_ITEMS).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                // For example, with 250 matching items the first 200 are rendered, followed by
                // diagMore(50).
                if (filtered.size > MAX_SHOWN_ITEMS) {
                    Text(
                        t.diagMore(filtered.size - MAX_SHOWN_ITEMS),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Native AWT save dialog; returns null when the user cancels. */
internal fun chooseSaveFile(title: String, defaultName: String): File? {
    // The null owner frame leaves the dialog unparented. Making a modal FileDialog visible blocks
    // the calling thread until the user closes it.
    val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
    dialog.file = defaultName
    dialog.isVisible = true
    val name = dialog.file
    val dir = dialog.directory
    dialog.dispose()
    // AWT returns a null file or directory when the dialog is cancelled. Both are needed to build
    // the path.
    return if (name != null && dir != null) File(dir, name) else null
}

private fun exportDiagnostics(
    version: String, renderMode: RenderMode, e: SettingsEnv, t: Texts,
    capabilities: MpvCapabilities?, json: Boolean,
) {
    // The report text is built on the calling thread before the coroutine starts, so it reflects
    // the capabilities as they were at click time.
    val text = if (json) {
        SystemDiagnostics.exportJson(version, renderMode, capabilities)
    } else {
        SystemDiagnostics.exportText(version, renderMode, capabilities)
    }
    e.scope.launch {
        // Choosing the target runs off the UI thread. A null target ends the job without showing
        // any message.
        val target = withContext(Dispatchers.IO) { exportTargetFile(t, json) } ?: return@launch
        val ok = withContext(Dispatchers.IO) { writeDiagnosticsFile(target, text) }
        // The outcome message depends only on the Boolean result of writeDiagnosticsFile.
        e.message(if (ok) t.diagSaved else t.diagSaveFailed)
    }
}

private fun copyDiagnostics(
    version: String, renderMode: RenderMode, e: SettingsEnv, t: Texts,
    capabilities: MpvCapabilities?,
) {
    // Copy always uses the plain-text format, whatever format export would use.
    val text = SystemDiagnostics.exportText(version, renderMode, capabilities)
    // Any clipboard error is caught here so the click never throws; the copied message follows
    // only a successful copy.
    runCatching {
        // Passing a null clipboard owner means no callback is made when another application
        // replaces the contents.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }.onSuccess { e.message(t.diagCopied) }
}
