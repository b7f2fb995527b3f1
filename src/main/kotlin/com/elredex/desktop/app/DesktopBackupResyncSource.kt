package com.elredex.desktop.app

import com.elredex.core.data.backup.SourceResync

/**
 * [SourceResync]-Anbindung der Desktop-App: leitet an den Quellen-Sync
 * bzw. den Content-Resolver aus dem [AppGraph] weiter.
 */
class DesktopBackupResyncSource(private val graph: AppGraph) : SourceResync {

    /**
     * Returns the sync's result unchanged. Exceptions from the sync reach the caller.
     */
    override suspend fun resync(sourceId: Long): Boolean = graph.sync.sync(sourceId)

    // Lädt die Episoden einer Serie erneut.
    override suspend fun loadEpisodes(seriesId: Long): Boolean =
        graph.contentResolver.loadEpisodes(seriesId)
}
