/*
 * Serves channel lists and single channels, each with the given profile's favourite flag. Every
 * public method passes a WHERE fragment and its values to list, which returns an observed list
 * filtered by source, or to one, which returns the first match.
 */
package com.elredex.core.database

import com.elredex.core.model.Channel
import kotlinx.coroutines.flow.Flow

/** Live channels; [profileId] decides their favourite flag, [sourceId] 0 means all sources. */
class ChannelDao internal constructor(private val db: C0reDatabase) {
    /**
     * The queries read all three tables: favorites for the flag in CHANNEL_COLUMNS and categories
     * for the hidden-category filter.
     */
    private val tables = setOf(Schema.CHANNELS, Schema.FAVORITES, Schema.CATEGORIES)

    /** Channels outside hidden categories. */
    fun observeVisible(profileId: Long, sourceId: Long): Flow<List<Channel>> = list(
        "(c.category_id IS NULL OR c.category_id NOT IN (SELECT id FROM categories WHERE is_hidden = 1))", profileId, sourceId,
    )

    fun observeFavorites(profileId: Long, sourceId: Long): Flow<List<Channel>> = list("is_favorite = 1", profileId, sourceId)

    fun observeByCategory(categoryId: Long, profileId: Long, sourceId: Long): Flow<List<Channel>> =
        list("c.category_id = ?", profileId, sourceId, categoryId)

    fun get(id: Long, profileId: Long): Channel? = one("c.id = ?", profileId, id)

    /** The first channel whose guide id is [epgChannelId]. */
    fun byEpgId(epgChannelId: String, profileId: Long): Channel? = one("c.epg_channel_id = ?", profileId, epgChannelId)

    /**
     * Values bind in placeholder order: the profile id for CHANNEL_COLUMNS, the source id twice
     * for the source test, then the fragment's values. A sourceId of 0 makes the first test true,
     * so every source passes.
     */
    private fun list(where: String, profileId: Long, sourceId: Long, vararg args: Any?): Flow<List<Channel>> = db.observe(tables) {
        it.query(
            "SELECT $CHANNEL_COLUMNS FROM channels c WHERE (? = 0 OR c.source_id = ?) AND $where ORDER BY c.sort_order, c.id",
            profileId, sourceId, sourceId, *args,
        ) { r -> r.toChannel() }
    }

    /**
     * There is no source filter here, so one guide id can match channels of two sources. ORDER BY
     * c.id then returns the lowest id, and firstOrNull gives null when nothing matches.
     */
    private fun one(where: String, profileId: Long, arg: Any?): Channel? = db.read {
        it.query("SELECT $CHANNEL_COLUMNS FROM channels c WHERE $where ORDER BY c.id LIMIT 1", profileId, arg) { r -> r.toChannel() }.firstOrNull()
    }
}
