/*
 * Deletes one source in three steps run in order: its config, its EPG rows through the database
 * DAO, then its saved credentials, which are set to null.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteSource(
    private val graph: AppGraph,
    private val source: SourceConfig,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        graph.sources.delete(source.id)
        // Only this DAO call is switched onto the IO dispatcher.
        withContext(Dispatchers.IO) { graph.database.epgDao().deleteStale(source.id, Long.MIN_VALUE) }
        graph.secureStorage.setCredentials(source.id, null)
    }
}
