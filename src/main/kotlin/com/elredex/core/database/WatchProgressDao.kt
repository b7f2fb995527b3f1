/*
 * Stores one progress row per profile and content key. get and upsert are suspend functions that
 * move the blocking JDBC calls onto Dispatchers.IO. The two observed lists share SELECT, which
 * left-joins episodes to add season and episode. toProgress turns those rows into display models
 * with an SxxEyy label, while toWatchProgressEntity returns the stored row unchanged.
 */
package com.elredex.core.database

import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.model.ProgressType
import com.elredex.core.model.WatchProgress
import java.sql.ResultSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** Watch progress per profile and content key. */
class WatchProgressDao internal constructor(private val db: C0reDatabase) {
    private val tables = setOf(Schema.PROGRESS)

    /**
     * Returns null when the profile has no row for the key.
     */
    suspend fun get(profileId: Long, contentKey: String): WatchProgressEntity? = withContext(Dispatchers.IO) {
        db.read {
            it.query("SELECT * FROM watch_progress WHERE profile_id = ? AND content_key = ?", profileId, contentKey) { r ->
                r.toWatchProgressEntity()
            }.firstOrNull()
        }
    }

    /** Inserts or replaces the row of (profileId, contentKey). */
    suspend fun upsert(entity: WatchProgressEntity) = withContext(Dispatchers.IO) {
        // INSERT OR REPLACE swaps the whole row when (profile_id, content_key) already exists, so
        // every column comes from the new entity.
        db.transaction(tables) {
            // Arguments follow the column list: type binds as the enum name and completed as 1/0.
            it.update(
                """INSERT OR REPLACE INTO watch_progress (profile_id, content_key, type, item_id, title, poster_url, stream_url,
                   position_ms, duration_ms, updated_at, completed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                entity.profileId, entity.contentKey, entity.type, entity.itemId, entity.title, entity.posterUrl,
                entity.streamUrl, entity.positionMs, entity.durationMs, entity.updatedAt, entity.completed,
            )
        }
    }

    fun observeForKeys(profileId: Long, contentKeys: List<String>): Flow<List<WatchProgress>> = db.observe(tables) {
        // With no keys there is nothing to match, so the query is skipped.
        if (contentKeys.isEmpty()) return@observe emptyList()
        // marks builds one placeholder per key, and profileId binds before them. Two keys give IN
        // (?, ?), bound to those keys in list order.
        it.query(
            "$SELECT WHERE w.profile_id = ? AND w.content_key IN (${marks(contentKeys.size)})",
            profileId, *contentKeys.toTypedArray(),
        ) { r -> r.toProgress() }
    }

    /** Started, unfinished items, the most recent first. */
    fun observeUnfinished(profileId: Long, limit: Int): Flow<List<WatchProgress>> = db.observe(tables) {
        // position_ms > 0 leaves out rows saved at the very start, and completed = 0 leaves out
        // finished items.
        it.query(
            "$SELECT WHERE w.profile_id = ? AND w.completed = 0 AND w.position_ms > 0 ORDER BY w.updated_at DESC LIMIT ?",
            profileId, limit,
        ) { r -> r.toProgress() }
    }

    private fun ResultSet.toProgress(): WatchProgress {
        // season is null for rows other than episodes, or when the episode row is gone;
        // seasonEpisode is then null too.
        val season = intOrNull("season")
        // %02d pads to two digits: season 1, episode 5 gives S01E05, and episode 112 stays three
        // digits as S01E112.
        return WatchProgress(
            contentKey = getString("content_key"), type = ProgressType.valueOf(getString("type")), itemId = getLong("item_id"),
            title = getString("title"), posterUrl = getString("poster_url"),
            seasonEpisode = season?.let { "S%02dE%02d".format(it, getInt("episode")) },
            positionMs = getLong("position_ms"), durationMs = getLong("duration_ms"), isCompleted = bool("completed"),
        )
    }

    private companion object {
        /**
         * The type test sits in ON, not WHERE, so rows other than episodes are kept with null
         * season. 'EPISODE' must equal the ProgressType name that bind stores. Only e.season and
         * e.episode are selected, so the episode's own title and stream_url do not collide with
         * the columns of w.*.
         */
        const val SELECT = """SELECT w.*, e.season, e.episode FROM watch_progress w
            LEFT JOIN episodes e ON w.type = 'EPISODE' AND e.id = w.item_id"""
    }
}

/** A watch_progress row as stored; the backup reads the same rows. */
internal fun ResultSet.toWatchProgressEntity() = WatchProgressEntity(
    contentKey = getString("content_key"), type = ProgressType.valueOf(getString("type")),
    itemId = getLong("item_id"), title = getString("title"), posterUrl = getString("poster_url"),
    streamUrl = getString("stream_url"), positionMs = getLong("position_ms"),
    durationMs = getLong("duration_ms"), updatedAt = getLong("updated_at"),
    completed = bool("completed"), profileId = getLong("profile_id"),
)
