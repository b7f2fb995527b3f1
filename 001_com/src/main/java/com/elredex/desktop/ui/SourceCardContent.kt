package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

/**
 * Holds everything one source card needs, so the card body can be passed wherever a composable
 * ColumnScope lambda is expected.
 */
private class SourceCardContent(
    private val sync: DesktopSync,
    private val source: SourceConfig,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val texts: Texts,
    private val status: State<SyncStatus>,
    private val editing: MutableState<SourceDraft?>,
    private val deleting: MutableState<SourceConfig?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all leftover width, keeping the three buttons at
            // the row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = this@SourceCardContent.source.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                // A null lastSyncedAt shows the never-synced text instead of a timestamp.
                Text(
                    text = "${label(this@SourceCardContent.source.type)}  ·  ${this@SourceCardContent.source.lastSyncedAt?.let { "${this@SourceCardContent.texts.lastSynced} ${dateTime(it)}" } ?: this@SourceCardContent.texts.neverSynced}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            GlassButton(
                onClick = RefreshSourceAction(this@SourceCardContent.sync, this@SourceCardContent.source),
                style = GlassButtonStyle.Secondary,
                icon = C0reIcons.refresh,
                enabled = this@SourceCardContent.status.value !is SyncStatus.Running,
                content = RefreshButtonContent(this@SourceCardContent.texts),
            )
            GlassButton(
                onClick = EditSourceAction(this@SourceCardContent.scope, this@SourceCardContent.graph, this@SourceCardContent.source, this@SourceCardContent.editing),
                style = GlassButtonStyle.Secondary,
                icon = C0reIcons.edit,
                content = EditButtonContent(this@SourceCardContent.texts),
            )
            GlassButton(
                onClick = DeleteSourceAction(this@SourceCardContent.source, this@SourceCardContent.deleting),
                style = GlassButtonStyle.Ghost,
                icon = C0reIcons.delete,
                content = DeleteButtonContent(this@SourceCardContent.texts),
            )
        }
    }
}
