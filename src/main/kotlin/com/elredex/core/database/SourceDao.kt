/*
 * Reads and writes the sources table. SourceType and Boolean values go in through bind as the enum
 * name and 1/0, and toSource reads them back. contentCounts gathers per-source totals from four
 * tables in one query.
 */
package com.elredex.core.database

import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import java.sql.ResultSet
import kotlinx.coroutines.flow.Flow

/** The configured sources (without their credentials). */
class SourceDao internal constructor(private val db: C0reDatabase) {
    private val tables = setOf(Schema.SOURCES)

    fun observeAll(): Flow<List<SourceConfig>> = db.observe(tables) { it.query("SELECT * FROM sources ORDER BY id") { r -> r.toSource() } }

    /**
     * A one-off read rather than a flow, holding only rows with enabled = 1, ordered by id.
     */
    fun enabled(): List<SourceConfig> = db.read { it.query("SELECT * FROM sources WHERE enabled = 1 ORDER BY id") { r -> r.toSource() } }

    fun get(id: Long): SourceConfig? = db.read { it.query("SELECT * FROM sources WHERE id = ?", id) { r -> r.toSource() }.firstOrNull() }

    /** Inserts [source] (its id is ignored) and returns the new id. */
    fun insert(source: SourceConfig): Long = db.transaction(tables) {
        // Values bind in the column order above. source.id is not bound, so AUTOINCREMENT assigns
        // the returned id.
        it.insert(
            "INSERT INTO sources (name, type, url, last_synced_at, epg_url, user_agent, epg_offset_minutes, enabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            source.name, source.type, source.url, source.lastSyncedAt, source.epgUrl, source.userAgent, source.epgOffsetMinutes, source.enabled,
        )
    }

    fun update(source: SourceConfig) = db.transaction(tables) {
        // source.id binds last to match the WHERE clause. An id with no row changes nothing and
        // raises no error.
        it.update(
            "UPDATE sources SET name = ?, type = ?, url = ?, last_synced_at = ?, epg_url = ?, user_agent = ?, epg_offset_minutes = ?, enabled = ? WHERE id = ?",
            source.name, source.type, source.url, source.lastSyncedAt, source.epgUrl, source.userAgent, source.epgOffsetMinutes, source.enabled, source.id,
        )
    }

    /**
     * Only last_synced_at changes; every other column is kept.
     */
    fun setLastSynced(id: Long, atMs: Long) = db.transaction(tables) { it.update("UPDATE sources SET last_synced_at = ? WHERE id = ?", atMs, id) }

    /** Deletes the source and, by cascade, its categories, channels, guide and catalogue. */
    fun delete(id: Long) = db.transaction { it.update("DELETE FROM sources WHERE id = ?", id) }

    /** The channels, movies, series and guide programmes of source [id], in that order. */
    fun contentCounts(id: Long): List<Int> = db.read {
        // Bindings follow the placeholders left to right: id, id, MOVIE, id, SERIES, id. A SELECT
        // without FROM yields exactly one row, so first() always finds it. Column i+1 becomes
        // index i: a source with 120 channels, 30 movies, 4 series and 900 programmes gives [120,
        // 30, 4, 900].
        it.query(
            """SELECT (SELECT COUNT(*) FROM channels WHERE source_id = ?),
                (SELECT COUNT(*) FROM vod_items WHERE source_id = ? AND kind = ?),
                (SELECT COUNT(*) FROM vod_items WHERE source_id = ? AND kind = ?),
                (SELECT COUNT(*) FROM epg_programs WHERE source_id = ?)""",
            id, id, ContentKind.MOVIE, id, ContentKind.SERIES, id,
        ) { r -> List(4) { i -> r.getInt(i + 1) } }.first()
    }

    /**
     * last_synced_at is nullable, so it goes through longOrNull. SourceType.valueOf throws on a
     * type name it does not know.
     */
    private fun ResultSet.toSource() = SourceConfig(
        id = getLong("id"), name = getString("name"), type = SourceType.valueOf(getString("type")), url = getString("url"),
        lastSyncedAt = longOrNull("last_synced_at"), epgUrl = getString("epg_url"), userAgent = getString("user_agent"),
        epgOffsetMinutes = getInt("epg_offset_minutes"), enabled = bool("enabled"),
    )
}
