package com.elredex.desktop.app

import com.elredex.core.data.backup.BackupManager
import com.elredex.core.data.backup.FileRestoreSnapshotStore

/**
 * Verdrahtet den [BackupManager] mit den Abhängigkeiten aus dem [AppGraph];
 * Snapshots landen im Datenverzeichnis der App.
 */
internal object DesktopBackup {
    fun create(graph: AppGraph): BackupManager {
        // Resync goes to graph.sync; its Boolean result is passed through unchanged.
        val resync = DesktopBackupResyncSource(graph)
        // dataDir is passed as a lambda, so it is read when the store uses it.
        val snapshots = FileRestoreSnapshotStore({ graph.dataDir }, graph.secureStorage)
        return BackupManager(
            graph.database.backupDao(),
            graph.secureStorage,
            graph.preferences,
            resync,
            snapshots,
            graph.clock,
        )
    }
}
