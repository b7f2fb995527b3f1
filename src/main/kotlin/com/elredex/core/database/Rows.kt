/*
 * Maps ResultSet rows to model objects by column name. Nullable numeric columns go through the
 * OrNull helpers, which give null instead of the JDBC zero. Flag columns stored as 0/1 go through
 * bool.
 */
package com.elredex.core.database

import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.EpgProgram
import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem
import java.sql.ResultSet

// Row mappers shared by the DAOs; column names follow Schema.

/** Channel columns with the active profile's favourite flag (bind the profile id first). */
internal const val CHANNEL_COLUMNS = """c.*, EXISTS (SELECT 1 FROM favorites f WHERE f.profile_id = ?
    AND f.channel_id = c.id) AS is_favorite"""

/**
 * isFavorite reads the is_favorite alias, so this mapper needs rows selected with CHANNEL_COLUMNS.
 * A plain SELECT * FROM channels has no such column.
 */
internal fun ResultSet.toChannel() = Channel(
    id = getLong("id"), sourceId = getLong("source_id"), name = getString("name"), number = intOrNull("number"),
    logoUrl = getString("logo_url"), groupTitle = getString("group_title"), epgChannelId = getString("epg_channel_id"),
    categoryId = longOrNull("category_id"), streamUrl = getString("stream_url"), streamId = getString("stream_id"),
    isFavorite = bool("is_favorite"),
)

/**
 * kind, source_id and sort_order are stored but not read into Category.
 */
internal fun ResultSet.toCategory() = Category(
    id = getLong("id"), name = getString("name"), customName = getString("custom_name"),
    isHidden = bool("is_hidden"), isLocked = bool("is_locked"),
)

/**
 * source_id, is_sport and sync_stamp are not mapped. Callers that join other tables must not
 * select a second column named id, title or start_ms.
 */
internal fun ResultSet.toProgram() = EpgProgram(
    id = getLong("id"), epgChannelId = getString("epg_channel_id"), title = getString("title"),
    subtitle = getString("subtitle"), description = getString("description"),
    startMs = getLong("start_ms"), endMs = getLong("end_ms"),
)

/**
 * ContentKind.valueOf throws on a kind that is not an enum name. bind writes enums by name, so
 * rows written through it read back.
 */
internal fun ResultSet.toVodItem() = VodItem(
    id = getLong("id"), sourceId = getLong("source_id"), categoryId = longOrNull("category_id"),
    kind = ContentKind.valueOf(getString("kind")), title = getString("title"), posterUrl = getString("poster_url"),
    year = intOrNull("year"), genre = getString("genre"), rating = doubleOrNull("rating"),
    durationSec = intOrNull("duration_sec"), plot = getString("plot"), streamUrl = getString("stream_url"),
)

/**
 * season and episode are NOT NULL, so plain getInt is used here rather than intOrNull.
 */
internal fun ResultSet.toEpisode() = Episode(
    id = getLong("id"), seriesId = getLong("series_id"), sourceId = getLong("source_id"), season = getInt("season"),
    episode = getInt("episode"), title = getString("title"), plot = getString("plot"), streamUrl = getString("stream_url"),
)
