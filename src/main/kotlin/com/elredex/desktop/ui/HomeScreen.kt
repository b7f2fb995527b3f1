/*
 * Builds the desktop home screen from the app graph's data flows: sources, hidden categories,
 * continue-watching progress, upcoming sport events, favorite channels and recently added movies
 * and series. Each flow is collected as Compose state, and nothing is drawn until the
 * hidden-category set and the source list have both emitted. With no sources, a welcome panel with
 * an add-source button replaces the rows. Otherwise every list is filtered by the hidden
 * categories and shown as an optional horizontal row inside one vertical list. The favorites row
 * also gets current-program subtitles from a single EPG lookup.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.component.EmptyState
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.PosterCard
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.EpgProgram
import com.elredex.core.model.VodItem
import com.elredex.core.model.WatchProgress
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

// The product's event window: sport events inside the next 6 hours.
private const val EVENT_HORIZON_MS = 6 * 60 * 60 * 1000L

@Composable
fun HomeScreen(
    graph: AppGraph,
    texts: Texts,
    onPlayChannel: (Channel) -> Unit,
    onResume: (WatchProgress) -> Unit,
    onOpenVod: (VodItem) -> Unit,
    onAddSource: () -> Unit,
) {
    // A null initial value means "not loaded yet", and the early return below relies on it; the
    // other lists start empty, so they never hold the screen back.
    val hidden by remember { hiddenCategoryIds(graph) }.collectAsState(null)
    val sources by remember { graph.sources.sources() }.collectAsState(null)
    // flatMapLatest drops the previous profile's stream when the active profile changes.
    // distinctBy keeps the first entry per contentKey, because that key becomes the lazy-row item
    // key and Compose lazy lists reject duplicate keys.
    val progress by remember {
        graph.preferences.activeProfileId
            .flatMapLatest { id ->
                graph.vod.continueWatching(id, limit = 20)
            }
            .map { list -> list.distinctBy { it.contentKey } }
    }.collectAsState(emptyList())
    // Captured once for as long as this composition lives. The event query and the event items
    // share this fixed instant and do not advance while the screen stays open.
    val now = remember { graph.clock.nowMs() }
    val events by remember { graph.live.sportEvents(now, EVENT_HORIZON_MS, 20) }
        .collectAsState(emptyList())
    val favorites by remember { graph.live.favorites() }.collectAsState(emptyList())
    val movies by remember { graph.vod.recentlyAdded(ContentKind.MOVIE, limit = 20) }
        .collectAsState(emptyList())
    val series by remember { graph.vod.recentlyAdded(ContentKind.SERIES, limit = 20) }
        .collectAsState(emptyList())

    // Delegated properties cannot be smart-cast, so they are copied into locals before the null
    // check.
    val hiddenIds = hidden
    val sourceList = sources
    if (hiddenIds == null || sourceList == null) return

    // An empty list, as opposed to a not-yet-loaded null, shows the welcome panel and none of the
    // content rows.
    if (sourceList.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(C0reTheme.spacing.xl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EmptyState(
                title = texts.homeWelcome,
                body = texts.emptyNoSources,
                icon = C0reIcons.add,
            )
            GlassButton(onClick = onAddSource, icon = C0reIcons.add) { Text(texts.addSource) }
        }
        return
    }

    // Keyed on both the list and the hidden ids, so filtering reruns only when either one changes.
    val filteredEvents = remember(events, hiddenIds) { HomeFilter.events(events, hiddenIds) }
    val filteredFavorites = remember(favorites, hiddenIds) {
        // Favorites are not limited at the query, so the cap of 20 applies after hidden channels
        // are removed.
        HomeFilter.channels(favorites, hiddenIds).take(20)
    }
    val filteredMovies = remember(movies, hiddenIds) { HomeFilter.vod(movies, hiddenIds) }
    val filteredSeries = remember(series, hiddenIds) { HomeFilter.vod(series, hiddenIds) }
    // "Now on TV" overlays for the favorites row: one read of the current
    // programs per change of the favorites — channels without an epgChannelId
    // simply have no overlay. A failed read leaves the overlays empty.
    val nowPlaying by produceState(emptyMap<String, EpgProgram>(), filteredFavorites) {
        // distinct means channels that share an EPG id trigger only one lookup for that id.
        val ids = filteredFavorites.mapNotNull { it.epgChannelId }.distinct()
        // produceState keeps the last value when its key changes, so this reset clears overlays
        // left over from the previous favorites.
        if (ids.isEmpty()) {
            value = emptyMap()
            return@produceState
        }
        // The lookup uses a fresh clock reading rather than the captured now. Its result is keyed
        // by epgChannelId, which is how the favorites row reads it.
        value = runCatching {
            graph.live.nowPlaying(
                ids,
                graph.clock.nowMs(),
            )
        }.getOrDefault(emptyMap())
    }

    // Each row is a single column item holding its own LazyRow, and any row whose list is empty is
    // omitted.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(C0reTheme.spacing.xl),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.l),
    ) {
        item {
            Text(
                texts.navHome,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        // Progress example: 30,000 ms into 120,000 ms gives 0.25. A position past the end is
        // clamped to 1, and a duration of 0 or less yields no bar instead of a division by zero.
        if (progress.isNotEmpty()) item {
            HomeRow(title = texts.homeContinue) {
                items(progress.size, key = { progress[it].contentKey }) { index ->
                    val item = progress[index]
                    PosterCard(
                        title = item.title,
                        posterUrl = item.posterUrl,
                        subtitle = item.seasonEpisode,
                        progress = if (item.durationMs > 0) {
                            (item.positionMs.toFloat() / item.durationMs.toFloat()).coerceIn(0f, 1f)
                        } else null,
                        wide = true,
                        onClick = { onResume(item) },
                    )
                }
            }
        }

        if (filteredEvents.isNotEmpty()) item {
            HomeRow(title = texts.homeLiveEvents) {
                // The key pairs channel id with program id, so one channel airing two events still
                // gets two distinct keys. The ChannelProgramItem result is then invoked with this
                // item scope and the index.
                items(filteredEvents.size, key = { filteredEvents[it].channel.id to filteredEvents[it].program.id }) { index ->
                    ChannelProgramItem(filteredEvents, onPlayChannel, now, texts)(this, index)
                }
            }
        }

        if (filteredFavorites.isNotEmpty()) item {
            HomeRow(title = texts.homeFavorites) {
                items(filteredFavorites.size, key = { filteredFavorites[it].id }) { index ->
                    val channel = filteredFavorites[index]
                    // "Now on TV" preview: real EPG data only, absent otherwise.
                    val preview = channel.epgChannelId?.let { nowPlaying[it] }
                    PosterCard(
                        title = channel.name,
                        posterUrl = channel.logoUrl,
                        subtitle = preview?.let {
                            "${it.title} · ${clockTime(it.startMs)} – ${clockTime(it.endMs)}"
                        },
                        wide = true,
                        onClick = { onPlayChannel(channel) },
                    )
                }
            }
        }

        if (filteredMovies.isNotEmpty()) item {
            HomeVodRow(texts.homeNewMovies, filteredMovies, graph, onOpenVod)
        }

        if (filteredSeries.isNotEmpty()) item {
            HomeVodRow(texts.homeNewSeries, filteredSeries, graph, onOpenVod)
        }
    }
}

/**
 * Places a title above a horizontal lazy row. Callers add their items through the LazyListScope
 * lambda.
 */
@Composable
private fun HomeRow(title: String, content: LazyListScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
    ) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s), content = content)
    }
}

@Composable
private fun HomeVodRow(title: String, items: List<com.elredex.core.model.VodItem>, graph: AppGraph, onOpen: (com.elredex.core.model.VodItem) -> Unit) {
    HomeRow(title = title) {
        // VOD items are keyed by id. A null year leaves the card without a subtitle.
        items(items.size, key = { items[it].id }) { index ->
            val item = items[index]
            PosterCard(item.title, item.posterUrl, item.year?.toString(), onClick = { onOpen(item) })
        }
    }
}
