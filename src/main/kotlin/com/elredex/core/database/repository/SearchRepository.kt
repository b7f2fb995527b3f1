package com.elredex.core.database.repository

import com.elredex.core.database.SearchDao
import com.elredex.core.model.SearchResults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Search over channels, guide, movies and series of the active source filter. */
class SearchRepository(
    private val search: SearchDao,
    private val sources: ActiveSourceIdSource,
) {
    suspend fun search(query: String, nowMs: Long): SearchResults {
        val sourceId = sources.current()
        return withContext(Dispatchers.IO) { search.search(query.trim(), nowMs, sourceId) }
    }
}
