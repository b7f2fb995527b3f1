package com.elredex.core.data.sync

import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.Schema
import com.elredex.core.database.insert
import com.elredex.core.database.update
import com.elredex.core.parsers.xmltv.SportEventClassifier
import com.elredex.core.parsers.xmltv.XmltvParser
import com.elredex.core.parsers.xmltv.XmltvProgramme
import java.io.InputStream

/**
 * Streams an XMLTV guide into a source's programmes: times are moved by the source's EPG
 * offset, programmes outside the kept window are skipped, sport events are flagged. Rows are
 * written in batches stamped with the sync; a programme of the same guide channel and start keeps
 * its row and id (reminders are matched by it); the source's rows of earlier syncs left are dropped after.
 */
class EpgImporter(
    private val database: C0reDatabase,
    private val parser: XmltvParser,
    private val sportClassifier: SportEventClassifier,
) {
    /**
     * Imports [input] (not closed here) for [sourceId], keeping programmes that overlap
     * [fromMs, toMs) after the shift by [offsetMinutes]; returns how many were written.
     */
    fun import(
        sourceId: Long, input: InputStream, offsetMinutes: Int, fromMs: Long, toMs: Long, stamp: Long, onProgress: (Int) -> Unit,
    ): Int {
        val shift = offsetMinutes * 60_000L
        val batch = ArrayList<XmltvProgramme>(BATCH)
        var count = 0
        fun flush() {
            if (batch.isEmpty()) return
            database.transaction(setOf(Schema.EPG)) { c ->
                batch.forEach { p ->
                    val end = (p.endMs ?: (p.startMs + DEFAULT_LENGTH_MS)) + shift
                    val sport = sportClassifier.isSportEvent(p)
                    // An earlier sync's row of the same channel and start is updated in place, so its id stays.
                    val kept = c.update(
                        """UPDATE epg_programs SET title = ?, subtitle = ?, description = ?, end_ms = ?, is_sport = ?, sync_stamp = ?
                           WHERE id = (SELECT MIN(id) FROM epg_programs WHERE source_id = ? AND epg_channel_id = ? AND start_ms = ?
                           AND sync_stamp <> ?)""",
                        p.title, p.subtitle, p.description, end, sport, stamp, sourceId, p.channelId, p.startMs + shift, stamp,
                    )
                    if (kept == 0) {
                        c.insert(
                            """INSERT INTO epg_programs (source_id, epg_channel_id, title, subtitle, description, start_ms, end_ms, is_sport,
                               sync_stamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                            sourceId, p.channelId, p.title, p.subtitle, p.description, p.startMs + shift, end, sport, stamp,
                        )
                    }
                }
            }
            count += batch.size
            batch.clear()
            onProgress(count)
        }
        parser.parse(input, onChannel = {}) { p ->
            val start = p.startMs + shift
            val end = (p.endMs ?: (p.startMs + DEFAULT_LENGTH_MS)) + shift
            if (end > fromMs && start < toMs) {
                batch += p
                if (batch.size == BATCH) flush()
            }
        }
        flush()
        database.epgDao().deleteStale(sourceId, stamp)
        return count
    }

    private companion object {
        const val BATCH = 2_000
        /** A programme without `stop` is taken to last this long. */
        const val DEFAULT_LENGTH_MS = 30 * 60_000L
    }
}
