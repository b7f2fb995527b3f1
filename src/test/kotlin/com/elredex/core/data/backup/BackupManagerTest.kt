package com.elredex.core.data.backup

import com.elredex.core.common.time.Clock
import com.elredex.core.data.source.SourceSecrets
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.entity.BackupProfile
import com.elredex.core.database.query
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.database.insert
import com.elredex.core.datastore.DesktopBootClock
import com.elredex.core.datastore.DesktopDataStores
import com.elredex.core.datastore.ParentalControl
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.datastore.crypto.PinHasher
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class BackupManagerTest {
    @TempDir
    lateinit var dir: File

    private val db by lazy { C0reDatabase.open(File(dir, "c0re.db")) }
    private val stores by lazy { DesktopDataStores(dir) }
    private val secure by lazy { SecureStorage(stores.secure) }
    private val prefs by lazy { UserPreferencesRepository(stores.preferences) }
    private val parental by lazy { ParentalControl(stores.secure, PinHasher(), Clock.system, DesktopBootClock) }
    private val secrets by lazy { SourceSecrets(SourceRepository(db.sourceDao()), secure) }
    private val snapshots by lazy { FileRestoreSnapshotStore({ dir }, secure) }
    private val synced = mutableListOf<Long>()
    private var boxId = 0L

    /** Stands in for the sync: it brings back the box's category and channel, and fails for every other source. */
    private val resync = object : SourceResync {
        override suspend fun resync(sourceId: Long): Boolean {
            synced += sourceId
            if (sourceId == boxId) content(sourceId)
            return sourceId == boxId
        }
        override suspend fun loadEpisodes(seriesId: Long) = error("not used by a restore")
    }
    private val manager by lazy { BackupManager(db.backupDao(), secure, prefs, resync, snapshots, Clock.system) }
    private val password = "correct horse"

    @AfterEach
    fun close() = db.close()

    private fun content(sourceId: Long): Long = db.transaction { c ->
        val category = c.insert("INSERT INTO categories (source_id, kind, name) VALUES (?, 'LIVE', 'News')", sourceId)
        c.insert(
            "INSERT INTO channels (source_id, category_id, name, stream_url, stream_id) VALUES (?, ?, 'One', 'http://127.0.0.1/1', '101')",
            sourceId, category,
        )
    }

    /** Two sources (one with a login), a second profile, a renamed category, a favourite, a PIN, Trakt and a setting. */
    private suspend fun seed() {
        boxId = secrets.add(SourceConfig(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1", username = "anna", password = "s3cretPw"))
        secrets.add(SourceConfig(name = "List", type = SourceType.M3U, url = "http://127.0.0.1:2/list.m3u"))
        db.profileDao().insert("Kids", isKids = true)
        val channel = content(boxId)
        db.categoryDao().rename(db.read { it.query("SELECT id FROM categories") { r -> r.getLong(1) } }.single(), "Nachrichten")
        db.favoriteDao().toggle(1, channel)
        parental.setPin("1234")
        secure.setTraktClient("client", "secret")
        prefs.update { it.copy(epgDaysToKeep = 7) }
    }

    private fun names(table: String, column: String = "name") = db.read { it.query("SELECT $column FROM $table ORDER BY 1") { r -> r.getString(1) } }

    @Test
    fun exportDecodesBackWithItsSummaryAndRejectsWrongPasswordAndGarbage(): Unit = runBlocking {
        seed()
        val bytes = manager.export(password.toCharArray())
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("s3cretPw"))
        val payload = manager.decode(bytes, password.toCharArray())
        assertEquals(BackupSummary(2, 2, 1, 1, 0, hasParentalPin = true, hasOpenSubtitles = false, hasTrakt = true), manager.summarize(payload))
        assertEquals("s3cretPw", payload.sources.first { it.id == boxId }.password)

        assertThrows<BackupException.WrongPasswordOrCorrupt> { runBlocking { manager.decode(bytes, "wrong horse".toCharArray()) } }
        assertThrows<BackupException.InvalidFormat> { runBlocking { manager.decode("PK\u0003\u0004 zip".toByteArray(), password.toCharArray()) } }
        val newer = String(bytes, Charsets.US_ASCII).replaceFirst("BACKUP 1", "BACKUP 2").toByteArray()
        assertThrows<BackupException.UnsupportedVersion> { runBlocking { manager.decode(newer, password.toCharArray()) } }
    }

    @Test
    fun restoreReplacesDataResyncsEachSourceAndPutsBackCategoryAndFavourite() = runBlocking {
        seed()
        val payload = manager.decode(manager.export(password.toCharArray()), password.toCharArray())
        secrets.add(SourceConfig(name = "Later", type = SourceType.M3U, url = "http://127.0.0.1:3"))
        db.sourceDao().delete(boxId)
        parental.removePin("1234")
        prefs.update { it.copy(epgDaysToKeep = 2) }

        assertEquals(RestoreOutcome.Success(RestoreSummary(failedSyncs = 1)), manager.restoreCatching(payload))
        assertEquals(listOf("Box", "List"), names("sources"))
        assertEquals(payload.sources.map { it.id }, synced)
        assertEquals("s3cretPw", secure.credentials(boxId)?.password)
        assertTrue(parental.isPinSet().first())
        assertEquals(7, prefs.preferences.first().epgDaysToKeep)
        assertEquals(listOf("Nachrichten"), names("categories", "custom_name"))
        assertEquals(listOf("1"), names("favorites", "profile_id"))
        assertFalse(snapshots.exists())
    }

    @Test
    fun failedRestoreRollsBackAndInterruptedRestoreIsUndoneAtStart() = runBlocking {
        seed()
        val payload = manager.decode(manager.export(password.toCharArray()), password.toCharArray())
        secrets.add(SourceConfig(name = "Later", type = SourceType.M3U, url = "http://127.0.0.1:3"))
        secure.setTraktAccessToken("token")
        prefs.update { it.copy(epgDaysToKeep = 9) }
        // Profile names are unique regardless of case, so the database step fails after the secure store and settings were written.
        val broken = payload.copy(profiles = payload.profiles + BackupProfile(99, "DEFAULT", isKids = false, isDefault = false))

        assertEquals(RestoreOutcome.Failed(rolledBack = true), manager.restoreCatching(broken))
        assertEquals(listOf("Box", "Later", "List"), names("sources"))
        assertEquals("token", secure.traktAccessToken())
        assertEquals(9, prefs.preferences.first().epgDaysToKeep)
        assertEquals("s3cretPw", secure.credentials(boxId)?.password)
        assertFalse(snapshots.exists())

        snapshots.save(prefs.preferences.first(), 1, db.backupDao()::snapshotTo)
        secrets.add(SourceConfig(name = "Half", type = SourceType.M3U, url = "http://127.0.0.1:4"))
        secure.setTraktAccessToken(null)
        manager.recoverIfInterrupted()
        assertEquals(listOf("Box", "Later", "List"), names("sources"))
        assertEquals("token", secure.traktAccessToken())
        assertFalse(snapshots.exists())
    }
}
