package com.elredex.desktop.ui

import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes a source, its EPG rows and its stored credentials
internal suspend fun deleteSourceData(graph: AppGraph, source: SourceConfig) {
    graph.sources.delete(source.id)
    // Only the EPG deletion is moved to Dispatchers.IO; the other two calls run on the caller's
    // dispatcher.
    withContext(Dispatchers.IO) { graph.database.epgDao().deleteStale(source.id, Long.MIN_VALUE) }
    // An exception in an earlier step leaves the credentials stored.
    graph.secureStorage.setCredentials(source.id, null)
}
