package com.elredex.core.data.backup

import com.elredex.core.common.time.Clock
import com.elredex.core.database.BackupDao
import com.elredex.core.datastore.ParentalControl
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.SourceCredentials
import com.elredex.core.datastore.UserPreferencesRepository
import java.util.Base64
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Password-protected backups of the user's data ([BackupPayload]) and their restore.
 *
 * The file is ASCII text: the line "ELREDEX-BACKUP <version>", then the Base64 of
 * salt ‖ IV ‖ AES-256-GCM ciphertext of the payload's JSON, keyed by PBKDF2 over the password
 * (see [PasswordSeal]); the header line is authenticated with it.
 *
 * A restore first snapshots the current state ([FileRestoreSnapshotStore]), then replaces it; a
 * failure puts the snapshot back, and a restore cut short is undone by [recoverIfInterrupted] at
 * the next start. Afterwards every restored source is synced again through [resync].
 */
class BackupManager(
    private val backupDao: BackupDao,
    private val secureStorage: SecureStorage,
    private val preferences: UserPreferencesRepository,
    private val resync: SourceResync,
    private val snapshots: FileRestoreSnapshotStore,
    private val clock: Clock,
) {
    /** The current data as a backup file sealed with [password]; the array is not kept. */
    suspend fun export(password: CharArray): ByteArray = withContext(Dispatchers.IO) {
        val header = "$MAGIC$VERSION\n"
        val plain = json.encodeToString(BackupPayload.serializer(), current()).encodeToByteArray()
        val sealed = PasswordSeal.seal(plain, password, ITERATIONS, header.encodeToByteArray())
        plain.fill(0)
        (header + Base64.getEncoder().encodeToString(sealed) + "\n").toByteArray(Charsets.US_ASCII)
    }

    /** Opens a backup file; throws a [BackupException] when it cannot. Changes no data. */
    suspend fun decode(bytes: ByteArray, password: CharArray): BackupPayload = withContext(Dispatchers.Default) {
        val text = bytes.toString(Charsets.US_ASCII)
        val header = text.substringBefore('\n', missingDelimiterValue = "")
        if (!header.startsWith(MAGIC)) throw BackupException.InvalidFormat()
        val version = header.removePrefix(MAGIC).toIntOrNull() ?: throw BackupException.InvalidFormat()
        if (version > VERSION) throw BackupException.UnsupportedVersion(version)
        if (version < VERSION) throw BackupException.InvalidFormat()
        val sealed = try {
            Base64.getDecoder().decode(text.substringAfter('\n').trim())
        } catch (e: IllegalArgumentException) {
            throw BackupException.InvalidFormat(e)
        }
        if (sealed.size < PasswordSeal.MIN_SIZE) throw BackupException.InvalidFormat()
        val plain = try {
            PasswordSeal.open(sealed, password, ITERATIONS, "$header\n".encodeToByteArray())
        } catch (e: AEADBadTagException) {
            throw BackupException.WrongPasswordOrCorrupt(e)
        }
        try {
            json.decodeFromString(BackupPayload.serializer(), plain.decodeToString())
        } catch (e: IllegalArgumentException) {
            throw BackupException.InvalidFormat(e)
        } finally {
            plain.fill(0)
        }
    }

    fun summarize(payload: BackupPayload): BackupSummary = BackupSummary(
        sources = payload.sources.size,
        profiles = payload.profiles.size,
        categories = payload.categories.size,
        favorites = payload.favorites.size,
        progress = payload.progress.size,
        hasParentalPin = payload.parentalPinHash != null,
        hasOpenSubtitles = !payload.openSubtitlesApiKey.isNullOrBlank() || !payload.openSubtitlesUser.isNullOrBlank(),
        hasTrakt = !payload.traktClientId.isNullOrBlank() || !payload.traktAccessToken.isNullOrBlank(),
    )

    /**
     * Replaces the current data with [payload] and syncs the restored sources. Throws when the
     * restore fails; the previous state is put back first.
     */
    suspend fun apply(payload: BackupPayload): RestoreSummary {
        snapshots.save(preferences.preferences.first(), preferences.activeProfileId.first(), backupDao::snapshotTo)
        try {
            replace(payload)
        } catch (e: Throwable) {
            // When the rollback fails as well, the snapshot stays for recoverIfInterrupted.
            withContext(NonCancellable) { runCatching { rollback() }.exceptionOrNull()?.let(e::addSuppressed) }
            throw e
        }
        snapshots.clear()
        return RestoreSummary(failedSyncs = payload.sources.count { !resynced(it.id, payload) })
    }

    /** [apply] that reports a failure as [RestoreOutcome.Failed] instead of throwing. */
    suspend fun restoreCatching(payload: BackupPayload): RestoreOutcome = try {
        RestoreOutcome.Success(apply(payload))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // apply removes the snapshot once the old state is back (or was never touched), so one
        // that is left means the rollback failed too.
        RestoreOutcome.Failed(rolledBack = !snapshots.exists())
    }

    /** Undoes a restore that was cut short (the app closed or crashed during it). */
    suspend fun recoverIfInterrupted() {
        if (snapshots.exists()) rollback()
    }

    private suspend fun current(): BackupPayload {
        val openSubtitles = secureStorage.openSubtitlesLogin()
        val trakt = secureStorage.traktClient()
        return BackupPayload(
            createdAt = clock.nowMs(),
            sources = backupDao.sources().map { s ->
                secureStorage.credentials(s.id)?.let { s.copy(username = it.username, password = it.password) } ?: s
            },
            profiles = backupDao.profiles(),
            activeProfileId = preferences.activeProfileId.first(),
            categories = backupDao.categoryCustomisations(),
            favorites = backupDao.favorites(),
            preferences = preferences.preferences.first(),
            progress = backupDao.progress(),
            parentalPinHash = secureStorage.entries()[ParentalControl.KEY_HASH],
            openSubtitlesApiKey = secureStorage.openSubtitlesApiKey.first(),
            openSubtitlesUser = openSubtitles?.first,
            openSubtitlesPassword = openSubtitles?.second,
            traktClientId = trakt?.first,
            traktClientSecret = trakt?.second,
            traktAccessToken = secureStorage.traktAccessToken(),
        )
    }

    // The snapshot covers the secure store, the preferences and the database alike.
    private suspend fun replace(p: BackupPayload) {
        secureStorage.replaceAll(listOfNotNull(p.parentalPinHash?.let { ParentalControl.KEY_HASH to it }).toMap())
        p.sources.forEach { s ->
            val login = if (s.username.isNullOrEmpty() && s.password.isNullOrEmpty()) null else SourceCredentials(s.username, s.password)
            secureStorage.setCredentials(s.id, login)
        }
        secureStorage.setOpenSubtitles(p.openSubtitlesApiKey.orEmpty(), p.openSubtitlesUser.orEmpty(), p.openSubtitlesPassword.orEmpty())
        secureStorage.setTraktClient(p.traktClientId.orEmpty(), p.traktClientSecret.orEmpty())
        secureStorage.setTraktAccessToken(p.traktAccessToken)
        preferences.update { p.preferences }
        preferences.setActiveProfileId(p.activeProfileId)
        withContext(Dispatchers.IO) { backupDao.replace(p.sources, p.profiles, p.progress) }
    }

    private suspend fun rollback() {
        val state = snapshots.restore(backupDao::restoreFrom)
        preferences.update { state.preferences }
        preferences.setActiveProfileId(state.activeProfileId)
        snapshots.clear()
    }

    /** Syncs [sourceId] and then puts its category changes and favourites back; false on any failure. */
    private suspend fun resynced(sourceId: Long, payload: BackupPayload): Boolean = try {
        resync.resync(sourceId).also { ok ->
            if (ok) withContext(Dispatchers.IO) { backupDao.reapply(sourceId, payload.categories, payload.favorites) }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    private companion object {
        const val MAGIC = "ELREDEX-BACKUP "
        const val VERSION = 1
        const val ITERATIONS = 210_000
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
