package com.elredex.core.data.backup

import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferences
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Keeps the state from before a restore in "restore-snapshot" under the data directory: a copy
 * of the database, the secure store and the preferences. The state file is written last, so a
 * snapshot counts only when complete; while it exists a restore has begun and not finished.
 */
class FileRestoreSnapshotStore(
    private val dataDir: () -> File,
    private val secureStorage: SecureStorage,
) {
    private val dir: File get() = File(dataDir(), "restore-snapshot")
    private val stateFile: File get() = File(dir, "state.json")
    private val databaseFile: File get() = File(dir, "c0re.db")

    internal fun exists(): Boolean = stateFile.isFile

    /** Writes a new snapshot; [writeDatabase] copies the database into the file it gets. */
    internal suspend fun save(preferences: UserPreferences, activeProfileId: Long, writeDatabase: (File) -> Unit) {
        withContext(Dispatchers.IO) {
            clear()
            dir.mkdirs()
            writeDatabase(databaseFile)
            val state = RestoreSnapshot(secureStorage.entries(), preferences, activeProfileId)
            val tmp = File(dir, "state.json.tmp")
            tmp.writeText(Json.encodeToString(RestoreSnapshot.serializer(), state))
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
    }

    /**
     * Hands the database copy to [restoreDatabase], puts the secure store back and returns the
     * snapshot for the preferences; the snapshot stays until [clear].
     */
    internal suspend fun restore(restoreDatabase: (File) -> Unit): RestoreSnapshot = withContext(Dispatchers.IO) {
        val state = Json.decodeFromString(RestoreSnapshot.serializer(), stateFile.readText())
        restoreDatabase(databaseFile)
        secureStorage.replaceAll(state.secure)
        state
    }

    internal fun clear() {
        dir.deleteRecursively()
    }
}
