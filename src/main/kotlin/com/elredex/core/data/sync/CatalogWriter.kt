/*
 * Reconciles a source's stored rows with a freshly read catalogue in three passes that share one
 * pattern. Categories come first, so channel and item rows can point at their ids. Channels and
 * items follow, and each item may rewrite its episodes. Each pass loads the stored ids grouped by
 * a match key, claims one unclaimed id per incoming entry and updates that row, or inserts a new
 * row, then deletes every stored id no entry claimed. All statements run on the given connection,
 * so the caller's transaction makes the whole replacement atomic.
 */
package com.elredex.core.data.sync

import com.elredex.core.database.insert
import com.elredex.core.database.query
import com.elredex.core.database.update
import com.elredex.core.model.ContentKind
import java.sql.Connection

/**
 * Writes a source's freshly read catalogue over the stored one inside the caller's transaction.
 * Rows are matched by their stream reference (series without one by title), so ids, favourites,
 * progress and episodes stay; categories are matched by kind and name, so the user's name,
 * order, hide and lock stay. What the source no longer has is deleted.
 */
internal object CatalogWriter {
    /**
     * Categories are collected from both lists before any row is written. Channels are always
     * paired with LIVE, so one group name used by channels and by movies becomes two categories. A
     * channel's sort_order is its index in [channels], so the read order becomes the display
     * order.
     */
    fun write(c: Connection, sourceId: Long, channels: List<CatalogChannel>, items: List<CatalogItem>, nowMs: Long) {
        val categories = categories(c, sourceId, channels.map { ContentKind.LIVE to it.group } + items.map { it.kind to it.group })

        val oldChannels = keys(c, "SELECT id, stream_url FROM channels WHERE source_id = ?", sourceId)
        val keptChannels = HashSet<Long>()
        channels.forEachIndexed { i, ch ->
            val category = ch.group?.let { categories[ContentKind.LIVE to it] }
            // Duplicate references each claim a different stored id, in query order. For example,
            // with stored ids [7, 9] for URL u and incoming u, u, u, the first updates 7, the
            // second updates 9 and the third is inserted.
            val id = oldChannels[ch.streamUrl]?.firstOrNull { it !in keptChannels }
            if (id != null) {
                c.update(
                    """UPDATE channels SET category_id = ?, name = ?, number = ?, logo_url = ?, group_title = ?, epg_channel_id = ?,
                       stream_id = ?, sort_order = ? WHERE id = ?""",
                    category, ch.name, ch.number, ch.logoUrl, ch.group, ch.epgChannelId, ch.streamId, i, id,
                )
                // Claiming the id stops a later duplicate from updating the same row and spares it
                // from the delete pass.
                keptChannels += id
            } else {
                c.insert(
                    """INSERT INTO channels (source_id, category_id, name, number, logo_url, group_title, epg_channel_id, stream_url,
                       stream_id, sort_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                    sourceId, category, ch.name, ch.number, ch.logoUrl, ch.group, ch.epgChannelId, ch.streamUrl, ch.streamId, i,
                )
            }
        }
        // An empty [channels] list, as the VOD-only syncs pass, removes every channel of the
        // source.
        oldChannels.values.flatten().filter { it !in keptChannels }.forEach { c.update("DELETE FROM channels WHERE id = ?", it) }

        // The SQL must build the same text as the lookup below. A series titled Dark with no
        // reference is keyed "SERIES title:Dark"; a movie is keyed "MOVIE " followed by its stream
        // reference.
        val oldItems = keys(c, "SELECT id, kind || ' ' || COALESCE(stream_url, 'title:' || title) FROM vod_items WHERE source_id = ?", sourceId)
        val keptItems = HashSet<Long>()
        items.forEach { item ->
            val category = item.group?.let { categories[item.kind to it] }
            val id = oldItems[item.kind.name + " " + (item.streamUrl ?: "title:" + item.title)]?.firstOrNull { it !in keptItems }
            val itemId = if (id != null) {
                // Kind, stream_url and added_at are left as stored, so a kept item keeps its
                // first-seen date.
                c.update(
                    """UPDATE vod_items SET category_id = ?, title = ?, poster_url = ?, year = ?, genre = ?, rating = ?, duration_sec = ?,
                       plot = ? WHERE id = ?""",
                    category, item.title, item.posterUrl, item.year, item.genre, item.rating, item.durationSec, item.plot, id,
                )
                id
            } else {
                // A missing addedAtMs falls back to [nowMs], the sync time.
                c.insert(
                    """INSERT INTO vod_items (source_id, category_id, kind, title, poster_url, year, genre, rating, duration_sec, plot,
                       stream_url, added_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                    sourceId, category, item.kind, item.title, item.posterUrl, item.year, item.genre, item.rating, item.durationSec,
                    item.plot, item.streamUrl, item.addedAtMs ?: nowMs,
                )
            }
            keptItems += itemId
            // Episodes are rewritten only when the entry brings some. An item read without
            // episodes keeps its stored ones, which loadEpisodes writes through writeEpisodes.
            if (item.episodes.isNotEmpty()) writeEpisodes(c, sourceId, itemId, item.episodes)
        }
        oldItems.values.flatten().filter { it !in keptItems }.forEach { c.update("DELETE FROM vod_items WHERE id = ?", it) }
    }

    /** Writes the episodes of [seriesId] over the stored ones, matched by stream reference. */
    fun writeEpisodes(c: Connection, sourceId: Long, seriesId: Long, episodes: List<CatalogEpisode>) {
        // The match is scoped to one series and keyed by stream_url only, so a renumbered episode
        // keeps its row.
        val old = keys(c, "SELECT id, stream_url FROM episodes WHERE series_id = ?", seriesId)
        val kept = HashSet<Long>()
        episodes.forEach { e ->
            val id = old[e.streamUrl]?.firstOrNull { it !in kept }
            if (id != null) {
                c.update("UPDATE episodes SET season = ?, episode = ?, title = ?, plot = ? WHERE id = ?", e.season, e.episode, e.title, e.plot, id)
                kept += id
            } else {
                c.insert(
                    "INSERT INTO episodes (series_id, source_id, season, episode, title, plot, stream_url) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    seriesId, sourceId, e.season, e.episode, e.title, e.plot, e.streamUrl,
                )
            }
        }
        // Any stored episode not in [episodes] is deleted, so an empty list clears the series.
        old.values.flatten().filter { it !in kept }.forEach { c.update("DELETE FROM episodes WHERE id = ?", it) }
    }

    /**
     * The category id per kind and name for [wanted] (in order of first appearance): stored ones
     * are kept with the user's settings, new ones go to the end, the rest of the source's go.
     */
    private fun categories(c: Connection, sourceId: Long, wanted: List<Pair<ContentKind, String?>>): Map<Pair<ContentKind, String>, Long> {
        val stored = c.query("SELECT id, kind, name FROM categories WHERE source_id = ?", sourceId) { r ->
            (ContentKind.valueOf(r.getString("kind")) to r.getString("name")) to r.getLong("id")
        }.toMap()
        // Numbering continues after the source's highest sort_order, or from -1 when there are
        // none. With stored orders 0..4, two new categories get 5 and 6; on an empty source the
        // first gets 0.
        var order = c.query("SELECT COALESCE(MAX(sort_order), -1) FROM categories WHERE source_id = ?", sourceId) { it.getInt(1) }.first()
        val ids = LinkedHashMap<Pair<ContentKind, String>, Long>()
        // Null groups are dropped and repeats collapse. The LinkedHashMap keeps first appearance,
        // which sets the order in which new categories are numbered.
        wanted.mapNotNull { (kind, name) -> name?.let { kind to it } }.distinct().forEach { key ->
            ids[key] = stored[key] ?: c.insert(
                "INSERT INTO categories (source_id, kind, name, sort_order) VALUES (?, ?, ?, ?)", sourceId, key.first, key.second, ++order,
            )
        }
        // A stored category no list uses any more is deleted, including one of a kind the source
        // no longer delivers.
        stored.filterKeys { it !in ids }.values.forEach { c.update("DELETE FROM categories WHERE id = ?", it) }
        return ids
    }

    /** Row ids by key, from a query of (id, key). */
    private fun keys(c: Connection, sql: String, sourceId: Long): Map<String, List<Long>> =
        c.query(sql, sourceId) { it.getString(2) to it.getLong(1) }.groupBy({ it.first }, { it.second })
}
