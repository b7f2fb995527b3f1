package com.elredex.desktop.ui

import androidx.compose.runtime.State

import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync

private suspend fun saveAndSyncSource(graph: AppGraph, draft: SourceDraft, sync: DesktopSync, sources: State<List<SourceConfig>>) {
    // The sync waits for the save and uses the id it returns.
    val id = saveSource(graph, draft, sources.value.size)
    sync.syncNow(id)
}
