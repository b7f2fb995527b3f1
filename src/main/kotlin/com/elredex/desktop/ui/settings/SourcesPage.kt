/*
 * Shows the sources settings page: a live list of configured sources with their type and last sync
 * time, then a group for adding a source and syncing all of them. Every source row and the add row
 * open the same screen through onOpenSources. Sync-all runs on the environment's coroutine scope.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stAddSourceTypes
import com.elredex.desktop.ui.stSourcesEmpty
import com.elredex.desktop.ui.stSyncAll
import com.elredex.desktop.ui.stSyncAllStarted
import com.elredex.desktop.ui.label
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch

@Composable
fun SourcesPage(e: SettingsEnv, onOpenSources: () -> Unit) {
    val t: Texts = e.texts
    // Remembering the flow keeps one subscription across recompositions; until it first emits, the
    // empty list shows the empty-state text.
    val sources by remember { e.graph.sources.sources() }.collectAsState(emptyList())
    if (sources.isEmpty()) InfoText(t.stSourcesEmpty) else SettingsGroup(rows = sources.map { src ->
        {
            GlassNavRow(
                src.name, onOpenSources,
                subtitle = "${src.type.label()} - " + (src.lastSyncedAt?.let { "${t.lastSynced} ${formatSynced(it)}" } ?: t.neverSynced),
                icon = C0reIcons.add,
            )
        }
    })
    SettingsGroup(footnote = t.stAddSourceTypes, rows = listOf(
        { GlassNavRow(t.addSource, onOpenSources, icon = C0reIcons.add) },
        {
            // Keyed on e and t, so the click lambda is rebuilt only when either changes.
            val syncAll = remember(e, t) {
                {
                    // Sync failures are swallowed; the user only gets the "started" message.
                    e.scope.launch { runCatching { e.graph.sync.syncAll() } }
                    // Posted right after launching, before the sync completes.
                    e.message(t.stSyncAllStarted)
                }
            }
            // Also disabled before the first emission of sources.
            GlassNavRow(t.stSyncAll, syncAll, icon = C0reIcons.refresh, enabled = sources.isNotEmpty())
        },
    ))
}

/**
 * Takes epoch milliseconds and formats them in the system time zone, using the short localized
 * date-time style.
 */
private fun formatSynced(ms: Long): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(ms))
