package com.elredex.core.database

import com.elredex.core.model.ContentKind
import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem
import java.sql.Connection
import kotlinx.coroutines.flow.Flow

/** Movies, series and their episodes. [sourceId] 0 means all sources. */
class VodDao internal constructor(private val db: C0reDatabase) {
    private val tables = setOf(Schema.VOD)

    /** The newest items of [kind] outside hidden categories (by added time, then insertion order). */
    fun observeRecent(kind: ContentKind, limit: Int, sourceId: Long): Flow<List<VodItem>> = db.observe(tables + Schema.CATEGORIES) {
        it.query(
            """SELECT * FROM vod_items WHERE kind = ? AND (? = 0 OR source_id = ?)
               AND (category_id IS NULL OR category_id NOT IN (SELECT id FROM categories WHERE is_hidden = 1))
               ORDER BY added_at DESC, id DESC LIMIT ?""",
            kind, sourceId, sourceId, limit,
        ) { r -> r.toVodItem() }
    }

    fun observeByCategory(categoryId: Long, sourceId: Long): Flow<List<VodItem>> = db.observe(tables) {
        it.query(
            "SELECT * FROM vod_items WHERE category_id = ? AND (? = 0 OR source_id = ?) ORDER BY title COLLATE NOCASE",
            categoryId, sourceId, sourceId,
        ) { r -> r.toVodItem() }
    }

    fun observeEpisodes(seriesId: Long): Flow<List<Episode>> = db.observe(setOf(Schema.EPISODES)) {
        it.query("SELECT * FROM episodes WHERE series_id = ? ORDER BY season, episode", seriesId) { r -> r.toEpisode() }
    }

    fun getItem(id: Long): VodItem? = db.read { it.query("SELECT * FROM vod_items WHERE id = ?", id) { r -> r.toVodItem() }.firstOrNull() }

    /** Runs [block] in one transaction over items and episodes (the episode loading writes through it). */
    internal fun <T> transaction(block: (Connection) -> T): T = db.transaction(setOf(Schema.VOD, Schema.EPISODES), block)

    fun getEpisode(id: Long): Episode? = db.read { it.query("SELECT * FROM episodes WHERE id = ?", id) { r -> r.toEpisode() }.firstOrNull() }
}
