package com.elredex.core.database

import com.elredex.core.database.entity.BackupCategory
import com.elredex.core.database.entity.BackupFavorite
import com.elredex.core.database.entity.BackupProfile
import com.elredex.core.database.entity.BackupSource
import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceType
import java.io.File
import java.sql.Connection

/**
 * What a backup reads and replaces, plus whole-database snapshots for a restore that has to be
 * undone. The catalogue and the guide are not backed up; they come back with the next sync.
 */
class BackupDao internal constructor(private val db: C0reDatabase) {
    fun sources(): List<BackupSource> = db.read {
        it.query("SELECT * FROM sources ORDER BY id") { r ->
            BackupSource(
                id = r.getLong("id"), name = r.getString("name"), type = SourceType.valueOf(r.getString("type")),
                url = r.getString("url"), epgUrl = r.getString("epg_url"), userAgent = r.getString("user_agent"),
                epgOffsetMinutes = r.getInt("epg_offset_minutes"), enabled = r.bool("enabled"),
            )
        }
    }

    fun profiles(): List<BackupProfile> = db.read {
        it.query("SELECT * FROM profiles ORDER BY id") { r ->
            BackupProfile(r.getLong("id"), r.getString("name"), r.bool("is_kids"), r.bool("is_default"))
        }
    }

    /** Categories the user renamed, hid, locked or moved. */
    fun categoryCustomisations(): List<BackupCategory> = db.read {
        it.query(
            """SELECT * FROM categories WHERE custom_name IS NOT NULL OR is_hidden = 1 OR is_locked = 1 OR sort_order <> 0
               ORDER BY id""",
        ) { r ->
            BackupCategory(
                sourceId = r.getLong("source_id"), kind = ContentKind.valueOf(r.getString("kind")), name = r.getString("name"),
                customName = r.getString("custom_name"), hidden = r.bool("is_hidden"), locked = r.bool("is_locked"),
                sortOrder = r.getInt("sort_order"),
            )
        }
    }

    fun favorites(): List<BackupFavorite> = db.read {
        it.query(
            "SELECT f.profile_id, c.source_id, c.stream_id, c.name FROM favorites f JOIN channels c ON c.id = f.channel_id",
        ) { r -> BackupFavorite(r.getLong("profile_id"), r.getLong("source_id"), r.getString("stream_id"), r.getString("name")) }
    }

    fun progress(): List<WatchProgressEntity> = db.read {
        it.query("SELECT * FROM watch_progress") { r -> r.toWatchProgressEntity() }
    }

    /**
     * Replaces every table in one transaction: sources and profiles keep their ids, the catalogue,
     * guide, favourites and reminders of the old sources go, and [progress] comes in as it was.
     */
    fun replace(sources: List<BackupSource>, profiles: List<BackupProfile>, progress: List<WatchProgressEntity>) =
        db.transaction { c ->
            clear(c)
            sources.forEach { s ->
                c.update(
                    "INSERT INTO sources (id, name, type, url, epg_url, user_agent, epg_offset_minutes, enabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    s.id, s.name, s.type, s.url, s.epgUrl, s.userAgent, s.epgOffsetMinutes, s.enabled,
                )
            }
            profiles.forEach { p ->
                c.update("INSERT INTO profiles (id, name, is_kids, is_default) VALUES (?, ?, ?, ?)", p.id, p.name, p.isKids, p.isDefault)
            }
            progress.forEach { e ->
                c.update(
                    """INSERT INTO watch_progress (profile_id, content_key, type, item_id, title, poster_url, stream_url,
                       position_ms, duration_ms, updated_at, completed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                    e.profileId, e.contentKey, e.type, e.itemId, e.title, e.posterUrl, e.streamUrl,
                    e.positionMs, e.durationMs, e.updatedAt, e.completed,
                )
            }
        }

    /** After a sync of [sourceId]: puts [categories]' changes back and marks [favorites] again. */
    fun reapply(sourceId: Long, categories: List<BackupCategory>, favorites: List<BackupFavorite>) =
        db.transaction(setOf(Schema.CATEGORIES, Schema.FAVORITES)) { c ->
            categories.filter { it.sourceId == sourceId }.forEach { k ->
                c.update(
                    """UPDATE categories SET custom_name = ?, is_hidden = ?, is_locked = ?, sort_order = ?
                       WHERE source_id = ? AND kind = ? AND name = ?""",
                    k.customName, k.hidden, k.locked, k.sortOrder, sourceId, k.kind, k.name,
                )
            }
            favorites.filter { it.sourceId == sourceId }.forEach { f ->
                c.update(
                    """INSERT OR IGNORE INTO favorites (profile_id, channel_id) SELECT ?, id FROM channels
                       WHERE source_id = ? AND ((? <> '' AND stream_id = ?) OR (? = '' AND name = ?))""",
                    f.profileId, sourceId, f.streamId, f.streamId, f.streamId, f.channelName,
                )
            }
        }

    /** Writes a consistent copy of the whole database to [file], which must not exist yet. */
    fun snapshotTo(file: File) {
        db.read { it.update("VACUUM INTO ?", file.absolutePath) }
    }

    /** Puts every table back as it stands in [file], a copy from [snapshotTo]. */
    fun restoreFrom(file: File) {
        db.read { it.update("ATTACH DATABASE ? AS snapshot", file.absolutePath) }
        try {
            db.transaction { c ->
                clear(c)
                CHILDREN_FIRST.reversed().forEach { c.update("INSERT INTO main.$it SELECT * FROM snapshot.$it") }
            }
        } finally {
            db.read { it.update("DETACH DATABASE snapshot") }
        }
    }

    private fun clear(c: Connection) = CHILDREN_FIRST.forEach { c.update("DELETE FROM $it") }

    private companion object {
        // Table names only (no values); dependent tables before the ones they point to.
        val CHILDREN_FIRST = with(Schema) {
            listOf(FAVORITES, PROGRESS, REMINDERS, EPISODES, VOD, EPG, CHANNELS, CATEGORIES, SOURCES, PROFILES)
        }
    }
}
