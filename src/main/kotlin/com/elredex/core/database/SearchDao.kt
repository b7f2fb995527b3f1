/*
 * Runs four LIKE searches in one read, over channel names, programme titles, movie titles and
 * series titles. Each is capped at LIMIT and shares the escaped pattern and the source filter.
 * Before wrapping the query in %, the pattern escapes backslash first, then % and _. For example,
 * 50% becomes %50\%% and matches a literal percent sign; escaping backslash first keeps the added
 * escapes from being doubled.
 */
package com.elredex.core.database

import com.elredex.core.model.ContentKind
import com.elredex.core.model.SearchResult
import com.elredex.core.model.SearchResultType
import com.elredex.core.model.SearchResults

/** Title search over channels, guide programmes, movies and series. */
class SearchDao internal constructor(private val db: C0reDatabase) {
    /** Items whose name contains [query] (ignoring case); programmes only when not yet ended at [nowMs]. */
    fun search(query: String, nowMs: Long, sourceId: Long): SearchResults = db.read { c ->
        val like = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        // Movies and series differ only in kind, which binds as the enum name, and in the result
        // type.
        fun vod(kind: ContentKind, type: SearchResultType) = c.query(
            """SELECT * FROM vod_items WHERE kind = ? AND title LIKE ? ESCAPE '\' AND (? = 0 OR source_id = ?)
               ORDER BY title COLLATE NOCASE LIMIT $LIMIT""",
            kind, like, sourceId, sourceId,
        ) { r -> SearchResult(type, r.getLong("id"), r.getString("title"), r.getString("genre"), r.getString("poster_url"), null) }
        // Programmes are grouped by guide channel and start time, so a show carried by several
        // sources' guides appears once. Which row of the group supplies the id is not fixed by the
        // query.
        SearchResults(
            channels = c.query(
                """SELECT * FROM channels WHERE name LIKE ? ESCAPE '\' AND (? = 0 OR source_id = ?)
                   ORDER BY name COLLATE NOCASE LIMIT $LIMIT""",
                like, sourceId, sourceId,
            ) { r -> SearchResult(SearchResultType.CHANNEL, r.getLong("id"), r.getString("name"), r.getString("group_title"), r.getString("logo_url"), null) },
            programs = c.query(
                """SELECT * FROM epg_programs WHERE title LIKE ? ESCAPE '\' AND end_ms > ? AND (? = 0 OR source_id = ?)
                   GROUP BY epg_channel_id, start_ms ORDER BY start_ms LIMIT $LIMIT""",
                like, nowMs, sourceId, sourceId,
            ) { r -> SearchResult(SearchResultType.PROGRAM, r.getLong("id"), r.getString("title"), r.getString("subtitle"), null, r.getLong("start_ms")) },
            movies = vod(ContentKind.MOVIE, SearchResultType.MOVIE),
            series = vod(ContentKind.SERIES, SearchResultType.SERIES),
        )
    }

    private companion object {
        /**
         * The cap applies to each list separately, so one search returns at most 200 results.
         */
        const val LIMIT = 50
    }
}
