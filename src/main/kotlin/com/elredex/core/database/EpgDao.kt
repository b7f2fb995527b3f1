package com.elredex.core.database

import com.elredex.core.model.ChannelProgram
import com.elredex.core.model.EpgProgram
import kotlinx.coroutines.flow.Flow

/** TV guide programmes, keyed by the guide's channel id. */
class EpgDao internal constructor(private val db: C0reDatabase) {
    private val tables = setOf(Schema.EPG)

    /** Deletes every programme that ended before [endMs]. */
    fun deleteEndedBefore(endMs: Long) = db.transaction(tables) { it.update("DELETE FROM epg_programs WHERE end_ms < ?", endMs) }

    /** Deletes the programmes of [sourceId] not written by the sync with [stamp]. */
    fun deleteStale(sourceId: Long, stamp: Long) =
        db.transaction(tables) { it.update("DELETE FROM epg_programs WHERE source_id = ? AND sync_stamp <> ?", sourceId, stamp) }

    fun get(id: Long): EpgProgram? = db.read { it.query("SELECT * FROM epg_programs WHERE id = ?", id) { r -> r.toProgram() }.firstOrNull() }

    /** Programmes of [epgChannelIds] that overlap [fromMs, toMs), by start time. */
    fun inWindow(epgChannelIds: List<String>, fromMs: Long, toMs: Long): List<EpgProgram> = db.read {
        if (epgChannelIds.isEmpty()) return@read emptyList()
        it.query(
            "SELECT * FROM epg_programs WHERE epg_channel_id IN (${marks(epgChannelIds.size)}) AND end_ms > ? AND start_ms < ? ORDER BY start_ms",
            *epgChannelIds.toTypedArray(), fromMs, toMs,
        ) { r -> r.toProgram() }
    }

    /** Programmes of [epgChannelId] not ended at [fromMs], each once when several sources' guides carry the channel. */
    fun observeUpcoming(epgChannelId: String, fromMs: Long, limit: Int): Flow<List<EpgProgram>> = db.observe(tables) {
        it.query(
            "SELECT * FROM epg_programs WHERE epg_channel_id = ? AND end_ms > ? GROUP BY start_ms ORDER BY start_ms LIMIT ?", epgChannelId, fromMs, limit,
        ) { r -> r.toProgram() }
    }

    /**
     * Programmes of the channel with [streamId], by start time, each once when several sources' guides
     * carry the channel: the channel's own source's copy where it has one.
     */
    fun observeByStreamId(streamId: String, limit: Int): Flow<List<EpgProgram>> = db.observe(tables + Schema.CHANNELS) {
        // SQLite takes the bare columns from the row where MIN() is found.
        it.query(
            """SELECT p.*, MIN(p.source_id <> c.source_id) FROM epg_programs p JOIN channels c ON c.epg_channel_id = p.epg_channel_id
               WHERE c.stream_id = ? GROUP BY p.epg_channel_id, p.start_ms ORDER BY p.start_ms LIMIT ?""",
            streamId, limit,
        ) { r -> r.toProgram() }
    }

    /** Sport programmes running now or starting within [horizonMs], each once with its channel. */
    fun observeSportEvents(nowMs: Long, horizonMs: Long, limit: Int, profileId: Long, sourceId: Long): Flow<List<ChannelProgram>> =
        db.observe(setOf(Schema.EPG, Schema.CHANNELS, Schema.FAVORITES)) {
            it.query(
                """SELECT $CHANNEL_COLUMNS, p.id AS p_id, p.title AS p_title, p.subtitle AS p_subtitle,
                   p.description AS p_description, p.start_ms AS p_start, p.end_ms AS p_end
                   FROM epg_programs p JOIN channels c ON c.id = (SELECT MIN(id) FROM channels WHERE epg_channel_id = p.epg_channel_id AND (? = 0 OR source_id = ?))
                   WHERE p.is_sport = 1 AND p.end_ms > ? AND p.start_ms < ? AND (? = 0 OR c.source_id = ?)
                   GROUP BY p.epg_channel_id, p.start_ms ORDER BY p.start_ms LIMIT ?""",
                profileId, sourceId, sourceId, nowMs, nowMs + horizonMs, sourceId, sourceId, limit,
            ) { r ->
                val channel = r.toChannel()
                ChannelProgram(
                    channel,
                    EpgProgram(
                        id = r.getLong("p_id"), epgChannelId = channel.epgChannelId.orEmpty(), title = r.getString("p_title"),
                        subtitle = r.getString("p_subtitle"), description = r.getString("p_description"),
                        startMs = r.getLong("p_start"), endMs = r.getLong("p_end"),
                    ),
                )
            }
        }
}
