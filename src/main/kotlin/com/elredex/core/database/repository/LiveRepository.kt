/*
 * Every read takes its keys from the two id sources at the moment it runs. Flow reads go through
 * keyed or sources.ids() with flatMapLatest, so a profile or source switch cancels the running
 * query and starts a new one. Suspend reads take the profile once via profile() and do not follow
 * later switches. Guide lookups by channel or stream id and the category edits pass neither key.
 * Blocking DAO calls run on the IO dispatcher through io.
 */
package com.elredex.core.database.repository

import com.elredex.core.database.CategoryDao
import com.elredex.core.database.ChannelDao
import com.elredex.core.database.EpgDao
import com.elredex.core.database.FavoriteDao
import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.ChannelProgram
import com.elredex.core.model.ContentKind
import com.elredex.core.model.EpgProgram
import com.elredex.core.model.WidgetUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.withContext

/**
 * Live TV: categories, channels with the active profile's favourites, and the TV guide. The
 * reads follow the active profile and source filter and emit again when their tables change.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class LiveRepository(
    private val categories: CategoryDao,
    private val channels: ChannelDao,
    private val epg: EpgDao,
    private val favorites: FavoriteDao,
    private val activeProfile: ActiveProfileIdSource,
    private val sources: ActiveSourceIdSource,
    @Suppress("unused") private val widgetUpdater: WidgetUpdater,
) {
    /**
     * Narrowed only by the source filter, not by profile, so every profile sees the same
     * categories.
     */
    fun categories(kind: ContentKind, includeHidden: Boolean = false): Flow<List<Category>> =
        sources.ids().flatMapLatest { categories.observe(kind, includeHidden, it) }

    /**
     * Follows neither the source filter nor the profile, so locked ids come from every source.
     */
    fun lockedCategoryIds(): Flow<Set<Long>> = categories.observeLockedIds()

    /** Channels outside hidden categories. */
    fun visibleChannels(): Flow<List<Channel>> = keyed { p, s -> channels.observeVisible(p, s) }

    /**
     * Profile and source both matter here, since favourites are stored per profile and channels
     * per source.
     */
    fun favorites(): Flow<List<Channel>> = keyed { p, s -> channels.observeFavorites(p, s) }

    /**
     * A category id from another source still goes through the source filter, and can then give an
     * empty list.
     */
    fun channels(categoryId: Long): Flow<List<Channel>> = keyed { p, s -> channels.observeByCategory(categoryId, p, s) }

    /**
     * Takes the profile as it stands now; the channel's favourite state is for that profile only.
     */
    suspend fun getChannel(id: Long): Channel? = profile().let { p -> io { channels.get(id, p) } }

    /**
     * Guide ids can repeat across sources, and which match is returned is decided by the DAO
     * query.
     */
    suspend fun channelForEpgId(epgChannelId: String): Channel? = profile().let { p -> io { channels.byEpgId(epgChannelId, p) } }

    /**
     * Looks up by programme id alone, with no profile or source key.
     */
    suspend fun program(id: Long): EpgProgram? = io { epg.get(id) }

    /** The programme airing at [nowMs] per guide channel id. */
    suspend fun nowPlaying(epgChannelIds: List<String>, nowMs: Long): Map<String, EpgProgram> =
        io { epg.inWindow(epgChannelIds, nowMs, nowMs + 1) }.associateBy { it.epgChannelId }

    /**
     * Not narrowed by source or profile; [fromMs] is fixed for the life of the flow.
     */
    fun upcoming(epgChannelId: String, fromMs: Long, limit: Int): Flow<List<EpgProgram>> =
        epg.observeUpcoming(epgChannelId, fromMs, limit)

    /** Programmes overlapping [fromMs, toMs), grouped by guide channel id. */
    suspend fun programsInWindow(epgChannelIds: List<String>, fromMs: Long, toMs: Long): Map<String, List<EpgProgram>> =
        io { epg.inWindow(epgChannelIds, fromMs, toMs) }.groupBy { it.epgChannelId }

    /**
     * Keyed by the provider's stream id only, so it is not narrowed by source or profile.
     */
    fun epg(streamId: String, limit: Int): Flow<List<EpgProgram>> = epg.observeByStreamId(streamId, limit)

    /**
     * [nowMs] is captured once, so a long-lived collector keeps the window it started with even
     * when keys change.
     */
    fun sportEvents(nowMs: Long, horizonMs: Long, limit: Int): Flow<List<ChannelProgram>> =
        keyed { p, s -> epg.observeSportEvents(nowMs, horizonMs, limit, p, s) }

    /** Adds the channel to the active profile's favourites or removes it. */
    suspend fun toggleFavorite(channelId: Long) = profile().let { p -> io { favorites.toggle(p, channelId) } }

    /**
     * Takes no profile id, so the hidden flag applies to every profile.
     */
    suspend fun setCategoryHidden(categoryId: Long, hidden: Boolean) = io { categories.setHidden(categoryId, hidden) }

    /**
     * Takes no profile id, so the locked flag applies to every profile.
     */
    suspend fun setCategoryLocked(categoryId: Long, locked: Boolean) = io { categories.setLocked(categoryId, locked) }

    /** Sets the user's category name; null goes back to the provider's name. */
    suspend fun renameCategory(categoryId: Long, customName: String?) = io { categories.rename(categoryId, customName) }

    /**
     * The DAO receives the ids in the order given.
     */
    suspend fun reorderCategories(orderedIds: List<Long>) = io { categories.reorder(orderedIds) }

    /**
     * combine emits a new pair whenever either id emits, for example profile 1 and source 0
     * becoming profile 2 and source 0; flatMapLatest then drops the previous query's flow.
     */
    private fun <T> keyed(query: (profileId: Long, sourceId: Long) -> Flow<T>): Flow<T> =
        combine(activeProfile.activeProfileId, sources.ids()) { p, s -> p to s }.flatMapLatest { (p, s) -> query(p, s) }

    /**
     * A one-shot snapshot, so callers using it do not react to later profile switches.
     */
    private suspend fun profile(): Long = activeProfile.activeProfileId.first()

    /**
     * DAO calls run blocking on the IO dispatcher so callers on the main thread are not held up.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
