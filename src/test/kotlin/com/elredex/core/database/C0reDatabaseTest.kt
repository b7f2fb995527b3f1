/*
 * Opens C0reDatabase on a file in a fresh temporary folder and drives it through the repositories
 * and DAOs built on it. The tests cover source secrets kept out of the database files, per-profile
 * favourites, sport events limited to the active source, and watch progress keyed by profile and
 * content key. Rows are put in with raw SQL inside db.transaction, whose block value is returned,
 * so inserted ids flow straight into the calls under test. The active profile and the active
 * source are plain flows passed through the live helper, so a test switches them by setting a flow
 * value.
 */
package com.elredex.core.database

import com.elredex.core.data.source.SourceSecrets
import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.database.repository.ActiveProfileIdSource
import com.elredex.core.database.repository.ActiveSourceIdSource
import com.elredex.core.database.repository.LiveRepository
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.DesktopDataStores
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.model.ProgressType
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.model.WidgetUpdater
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class C0reDatabaseTest {
    @TempDir
    lateinit var dir: File

    /**
     * This is lazy because the temporary folder is injected only after the instance is built. The
     * database opens on first use inside that folder and is closed after every test.
     */
    private val db by lazy { C0reDatabase.open(File(dir, "c0re.db")) }

    @AfterEach
    fun close() = db.close()

    @Test
    fun sourceSecretComesBackFromSecureStorageAndNotFromTheDatabase() = runBlocking {
        val sources = SourceRepository(db.sourceDao())
        val secrets = SourceSecrets(sources, SecureStorage(DesktopDataStores(dir).secure))
        val id = secrets.add(
            SourceConfig(name = "Box", type = SourceType.XTREAM, url = "http://127.0.0.1:1", username = "anna", password = "s3cretPw"),
        )
        // The stored row is read back through the repository, and its id must match the one add
        // returned.
        val stored = sources.sources().first().single()
        assertNull(stored.password)
        assertEquals("s3cretPw", secrets.full(stored).password)
        assertEquals(id, stored.id)
        db.close()
        // The database file and any companion files sharing its name prefix are read as
        // ISO-8859-1, so each byte maps to one character and the raw bytes can be searched for the
        // password.
        dir.listFiles()!!.filter { it.name.startsWith("c0re.db") }.forEach {
            assertFalse(String(it.readBytes(), Charsets.ISO_8859_1).contains("s3cretPw"), it.name)
        }
    }

    @Test
    fun favouriteToggledThroughLiveRepositoryShowsInItsFavourites() = runBlocking {
        // The profile flow can be changed during the test, while the source flow stays fixed.
        val profile = MutableStateFlow(1L)
        val live = live(profile, flowOf(0L))
        // The transaction block returns the id from its last insert, so channelId is the new
        // channel's row id.
        val channelId = db.transaction {
            val source = it.insert("INSERT INTO sources (name, type, url) VALUES (?, ?, ?)", "S", "M3U", "http://127.0.0.1/a.m3u")
            it.insert("INSERT INTO channels (source_id, name, stream_url) VALUES (?, ?, ?)", source, "One", "http://127.0.0.1/1.ts")
        }
        assertEquals(emptyList<Any>(), live.favorites().first())
        live.toggleFavorite(channelId)
        assertEquals(listOf(channelId), live.favorites().first().map { it.id })
        // Another profile has its own favourites.
        db.transaction { it.update("INSERT INTO profiles (id, name, is_kids) VALUES (2, 'Kid', 1)") }
        profile.value = 2L
        assertEquals(emptyList<Any>(), live.favorites().first())
        // Back on profile 1 the favourite is still there, and a second toggle removes it, leaving
        // the list empty.
        profile.value = 1L
        live.toggleFavorite(channelId)
        assertEquals(emptyList<Any>(), live.favorites().first())
    }

    @Test
    fun sportEventOfTheSelectedSourceShowsWhenAnotherSourceSharesItsGuideChannel() = runBlocking {
        // Both sources carry a channel with the same guide channel id, but the programme row
        // belongs only to the second source.
        val (second, channelId) = db.transaction {
            val add = "INSERT INTO channels (source_id, name, stream_url, epg_channel_id) VALUES (?, ?, ?, ?)"
            val first = it.insert("INSERT INTO sources (name, type, url) VALUES (?, ?, ?)", "A", "M3U", "http://127.0.0.1/a.m3u")
            val second = it.insert("INSERT INTO sources (name, type, url) VALUES (?, ?, ?)", "B", "M3U", "http://127.0.0.1/b.m3u")
            it.insert(add, first, "Sport A", "http://127.0.0.1/a.ts", "sport.tv")
            val channelId = it.insert(add, second, "Sport B", "http://127.0.0.1/b.ts", "sport.tv")
            it.insert(
                "INSERT INTO epg_programs (source_id, epg_channel_id, title, start_ms, end_ms, is_sport) VALUES (?, ?, ?, ?, ?, 1)",
                second, "sport.tv", "Final", 1_000L, 5_000L,
            )
            second to channelId
        }
        // With the second source active, the programme spanning 1_000 to 5_000 ms is found for the
        // 2_000 passed first. It must be attached only to the second source's channel, not to the
        // first source's channel with the same guide id.
        val events = live(flowOf(1L), flowOf(second)).sportEvents(2_000L, 3_600_000L, 20).first()
        assertEquals(listOf(channelId to "Final"), events.map { it.channel.id to it.program.title })
    }

    /**
     * Builds a LiveRepository whose active profile and active source come from the given flows,
     * with WidgetUpdater.None passed for widgets.
     */
    private fun live(profile: Flow<Long>, source: Flow<Long>) = LiveRepository(
        db.categoryDao(), db.channelDao(), db.epgDao(), db.favoriteDao(),
        object : ActiveProfileIdSource { override val activeProfileId: Flow<Long> = profile },
        object : ActiveSourceIdSource { override val activeSourceId: Flow<Long> = source },
        WidgetUpdater.None,
    )

    @Test
    fun watchProgressSavedIsReadBackByKey() = runBlocking {
        val dao = db.watchProgressDao()
        val entity = WatchProgressEntity(
            contentKey = "movie:9", type = ProgressType.MOVIE, itemId = 9, title = "Film", posterUrl = null,
            streamUrl = "http://127.0.0.1/9.mp4", positionMs = 60_000, durationMs = 600_000, updatedAt = 5, completed = false, profileId = 1,
        )
        dao.upsert(entity)
        // A second upsert with the same profile and content key replaces the first row, so reading
        // back gives the later position and timestamp. An unknown key gives null.
        dao.upsert(entity.copy(positionMs = 90_000, updatedAt = 6))
        assertEquals(entity.copy(positionMs = 90_000, updatedAt = 6), dao.get(1, "movie:9"))
        assertNull(dao.get(1, "movie:10"))
    }
}
