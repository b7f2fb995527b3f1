/*
 * Draws one source card: a text column with the name, type and last sync time, and a stats line,
 * followed by four buttons. Sync calls DesktopSync directly, and edit fetches the full source in
 * scope first. Share and delete only write the source into the MutableState holders the caller
 * passed in, so whoever reads those holders decides what happens next. The same holder pattern
 * carries the edit draft, built by draftOf.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.elredex.core.data.sync.SyncStatus
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything one source card needs, so the card body can be passed wherever a composable
 * ColumnScope lambda is expected.
 */
internal class SourceCardContent(
    private val sync: DesktopSync,
    private val source: SourceConfig,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val texts: Texts,
    private val status: SyncStatus,
    private val editing: MutableState<SourceDraft?>,
    private val sharing: MutableState<SourceConfig?>,
    private val deleting: MutableState<SourceConfig?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all leftover width, keeping the three buttons at
            // the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The name is shown as stored; a new source saved with a blank name already got a
                // name like "M3U 3" from saveSource.
                Text(text = this@SourceCardContent.source.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                // A null lastSyncedAt shows the never-synced text instead of a timestamp.
                Text(
                    text = "${this@SourceCardContent.source.type.label()}  ·  ${this@SourceCardContent.source.lastSyncedAt?.let { "${this@SourceCardContent.texts.lastSynced} ${dateTime(it)}" } ?: this@SourceCardContent.texts.neverSynced}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // SourceStatsLine gets the current sync status along with the graph, so its line
                // can change as a sync runs.
                SourceStatsLine(this@SourceCardContent.graph, this@SourceCardContent.source, this@SourceCardContent.status, this@SourceCardContent.texts)
            }
            // This is the same syncNow that saveAndSyncSource calls after a save; the button is
            // disabled while status is Running, so this card cannot start a second run.
            GlassButton(
                onClick = { this@SourceCardContent.sync.syncNow(this@SourceCardContent.source.id) },
                style = GlassButtonStyle.Secondary,
                icon = C0reIcons.refresh,
                enabled = this@SourceCardContent.status !is SyncStatus.Running,
                content = { Text(this@SourceCardContent.texts.syncNow) },
            )
            // The click launches in scope and sets editing only after sourceSecrets.full returns,
            // so the draft is built from the full stored source; a non-null editing value is the
            // edit request.
            GlassButton(
                onClick = { this@SourceCardContent.scope.launch { this@SourceCardContent.editing.value = draftOf(this@SourceCardContent.graph.sourceSecrets.full(this@SourceCardContent.source)) } },
                style = GlassButtonStyle.Secondary,
                icon = C0reIcons.edit,
                content = { Text(this@SourceCardContent.texts.editSource) },
            )
            // Sharing stores the source exactly as this card holds it, without the
            // sourceSecrets.full lookup that the edit button does.
            GlassButton(
                onClick = { this@SourceCardContent.sharing.value = this@SourceCardContent.source },
                style = GlassButtonStyle.Secondary,
                content = { Text(this@SourceCardContent.texts.qrShare) },
            )
            // Ghost style sets delete apart from the Secondary buttons; nothing is removed here,
            // since the click only records the source in deleting.
            GlassButton(
                onClick = { this@SourceCardContent.deleting.value = this@SourceCardContent.source },
                style = GlassButtonStyle.Ghost,
                icon = C0reIcons.delete,
                content = { Text(this@SourceCardContent.texts.delete) },
            )
        }
    }
}

// The edit dialog starts from the stored source; the password field stays blank, which keeps it.
private fun draftOf(source: SourceConfig) = SourceDraft(
    id = source.id,
    type = source.type,
    name = source.name,
    url = source.url,
    username = source.username.orEmpty(),
    epgUrl = source.epgUrl.orEmpty(),
    userAgent = source.userAgent.orEmpty(),
    epgOffsetMinutes = source.epgOffsetMinutes,
)
