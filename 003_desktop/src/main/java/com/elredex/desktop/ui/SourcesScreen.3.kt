package com.elredex.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.elredex.core.data.sync.SyncStatus
import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun SourceStatsLine(graph: AppGraph, source: SourceConfig, status: SyncStatus, texts: Texts) {
    // Reloads the counts when the source changes or a sync has finished.
    val stats by produceState<SourceStats?>(null, source.id, source.lastSyncedAt, status is SyncStatus.Finished) {
        // The counts are loaded on the IO dispatcher, keeping the query off the UI thread.
        value = withContext(Dispatchers.IO) { loadSourceStats(graph, source) }
    }
    // Nothing is drawn until the first load finishes; on a reload, the earlier counts stay until
    // the new ones arrive.
    stats?.let {
        Text(
            text = sourceStats(texts, it.channels, it.movies, it.series, it.programs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Items are keyed by source id, so each row keeps its loaded stats when the list changes; ids must
 * be unique.
 */
private fun LazyListScope.sourcesScreenItems(
    sources: List<SourceConfig>,
    sync: DesktopSync,
    scope: CoroutineScope,
    graph: AppGraph,
    texts: Texts,
    status: State<SyncStatus>,
    onEdit: (SourceConfig) -> Unit,
    onShare: (SourceConfig) -> Unit,
    onDelete: (SourceConfig) -> Unit,
) = items(
    count = sources.size,
    key = { sources[it].id },
) { index ->
    sourceItem(
        source = sources[index],
        sync = sync,
        scope = scope,
        graph = graph,
        texts = texts,
        status = status.value,
        onEdit = onEdit,
        onShare = onShare,
        onDelete = onDelete,
    )
}

@Composable
private fun RowScope.addSourceLabel(texts: Texts) {
    Text(texts.addSource)
}

private fun saveEditedSource(
    scope: CoroutineScope,
    editing: MutableState<SourceDraft?>,
    graph: AppGraph,
    sync: DesktopSync,
    sources: State<List<SourceConfig>>,
    result: SourceDraft,
) {
    // The dialog is cleared before the save is launched, so it closes at once and does not wait
    // for the coroutine.
    editing.value = null
    scope.launch { saveSourceDraft(graph, result, sync, sources) }
}

private fun confirmDeleteSource(
    scope: CoroutineScope,
    deleting: MutableState<SourceConfig?>,
    graph: AppGraph,
    source: SourceConfig,
) {
    // The confirmation is cleared first, so it closes before the delete runs in the background.
    deleting.value = null
    scope.launch { deleteSource(graph, source) }
}

@Composable
private fun RowScope.deleteLabel(texts: Texts) {
    Text(texts.delete)
}
