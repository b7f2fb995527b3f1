package com.elredex.core.data.sync

import com.elredex.core.database.C0reDatabase
import com.elredex.core.model.ContentKind
import com.elredex.core.parsers.m3u.M3uEntry
import com.elredex.core.parsers.m3u.M3uHeader
import com.elredex.core.parsers.m3u.M3uParser
import java.io.InputStream

/**
 * Imports an M3U playlist into a source: live entries become channels, films movies, and
 * `S01E02` entries episodes of a series named by the title before the mark; `group-title`
 * gives the categories. The playlist is read first and written in one transaction.
 */
class PlaylistImporter(
    private val database: C0reDatabase,
    private val parser: M3uParser,
) {
    /** Reads [input] (not closed here), writes it for [sourceId] and returns the counts and the playlist header. */
    fun import(sourceId: Long, input: InputStream, nowMs: Long, onProgress: (Int) -> Unit): Pair<SyncReport, M3uHeader> {
        val entries = ArrayList<M3uEntry>()
        val header = parser.parse(input.bufferedReader()) { e ->
            entries += e
            if (entries.size % PROGRESS_STEP == 0) onProgress(entries.size)
        }
        val channels = entries.filter { it.kind == ContentKind.LIVE }.map { e ->
            CatalogChannel(e.tvgName ?: e.title, e.number, e.logoUrl, e.groupTitle, e.tvgId, e.url, e.url)
        }
        val movies = entries.filter { it.kind == ContentKind.MOVIE }.map { e ->
            CatalogItem(ContentKind.MOVIE, e.title, e.logoUrl, e.year, null, null, null, null, e.url, e.groupTitle, null)
        }
        val series = entries.filter { it.kind == ContentKind.SERIES }.groupBy { it.seriesTitle ?: it.title }.map { (title, eps) ->
            val first = eps.first()
            CatalogItem(
                ContentKind.SERIES, title, first.logoUrl, first.year, null, null, null, null, null, first.groupTitle, null,
                episodes = eps.mapIndexed { i, e -> CatalogEpisode(e.season ?: 1, e.episode ?: (i + 1), e.title, null, e.url) },
            )
        }
        database.transaction { c -> CatalogWriter.write(c, sourceId, channels, movies + series, nowMs) }
        return SyncReport(channels.size, movies.size, series.size, 0) to header
    }

    private companion object {
        const val PROGRESS_STEP = 500
    }
}
