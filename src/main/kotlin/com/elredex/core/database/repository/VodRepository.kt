/*
 * Catalogue lists follow the active source filter through ids() and flatMapLatest, so a source
 * switch cancels the running query and starts a new one. Episodes and single lookups by id ignore
 * the filter. Watch progress takes a profile id from the caller instead of an id source, so the
 * caller decides which profile it follows.
 */
package com.elredex.core.database.repository

import com.elredex.core.database.VodDao
import com.elredex.core.database.WatchProgressDao
import com.elredex.core.model.ContentKind
import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem
import com.elredex.core.model.WatchProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** Movies, series, episodes and watch progress. */
@OptIn(ExperimentalCoroutinesApi::class)
class VodRepository(
    private val vod: VodDao,
    private val progress: WatchProgressDao,
    private val sources: ActiveSourceIdSource,
) {
    /**
     * [limit] applies after the source narrowing, so 0 (all sources) ranks across every source.
     */
    fun recentlyAdded(kind: ContentKind, limit: Int): Flow<List<VodItem>> =
        sources.ids().flatMapLatest { vod.observeRecent(kind, limit, it) }

    fun byCategory(categoryId: Long): Flow<List<VodItem>> = sources.ids().flatMapLatest { vod.observeByCategory(categoryId, it) }

    /**
     * Not narrowed by source, since a series id already picks one series.
     */
    fun episodes(seriesId: Long): Flow<List<Episode>> = vod.observeEpisodes(seriesId)

    /** Progress of [profileId] for the given keys, by content key. */
    fun progressFor(profileId: Long, contentKeys: List<String>): Flow<Map<String, WatchProgress>> =
        progress.observeForKeys(profileId, contentKeys).map { list -> list.associateBy { it.contentKey } }

    /** Started and unfinished items of [profileId], the most recent first. */
    fun continueWatching(profileId: Long, limit: Int): Flow<List<WatchProgress>> = progress.observeUnfinished(profileId, limit)

    /**
     * Blocking DAO reads run on the IO dispatcher.
     */
    suspend fun getItem(id: Long): VodItem? = withContext(Dispatchers.IO) { vod.getItem(id) }

    suspend fun getEpisode(id: Long): Episode? = withContext(Dispatchers.IO) { vod.getEpisode(id) }
}
