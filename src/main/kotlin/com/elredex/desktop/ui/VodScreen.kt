/*
 * Renders the catalogue browser for one content kind and the detail view of a single movie or
 * series. VodScreen reads the hidden category ids, the categories and the items as flows from the
 * graph, filters them, and shows a category sidebar of NavRowText rows beside a grid of VodPoster
 * cards; clicking a card passes the item to onOpen. VodDetail shows the item's metadata and then
 * either movie play and resume buttons or SeriesEpisodes, which starts an episode load, groups the
 * episodes by season and reads the saved watch progress. Progress keys built with
 * WatchProgress.keyFor serve both to look up progress and to identify each download slot.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.EmptyState
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassChip
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.component.LoadingIndicator
import com.elredex.core.designsystem.component.PosterCard
import com.elredex.core.designsystem.focus.c0reFocusIndication
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.ContentKind
import com.elredex.core.model.Episode
import com.elredex.core.model.ProgressType
import com.elredex.core.model.VodItem
import com.elredex.core.model.WatchProgress
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.formatTime
import com.elredex.desktop.ui.components.rememberResolvedImage

/** Sentinel category id for the virtual "Recently added" shelf. */
private const val RECENT = -1L

@Composable
fun VodScreen(
    graph: AppGraph, texts: Texts, kind: ContentKind,
    onOpen: (VodItem) -> Unit,
) {
    // Hidden category ids also filter this screen. filterReady keeps the lists empty until the
    // hidden set has been read (it is null until then).
    val hiddenSeen by remember { hiddenCategoryIds(graph) }.collectAsState(initial = null)
    // Until the hidden set has been read, both the category list and the item list below stay
    // empty.
    val filterReady = hiddenSeen != null
    val hidden = hiddenSeen ?: emptySet()
    // Keyed on kind, so switching between movies and series builds a new flow; the list is empty
    // until that flow first emits.
    val rawCategories by remember(kind) { graph.live.categories(kind) }.collectAsState(initial = emptyList())
    // Keyed on hiddenSeen, so the filter runs again once the hidden set arrives and whenever it
    // changes.
    val categories = remember(rawCategories, hiddenSeen) {
        if (!filterReady) emptyList() else rawCategories.filter { it.id !in hidden }
    }

    // Default to the "Recently added" shelf.
    var selected by rememberSaveable(kind) { mutableStateOf(RECENT) }
    var filter by rememberSaveable(kind) { mutableStateOf("") }
    // The RECENT shelf asks for at most 300 recent items of this kind; any other selection loads
    // that category id, where kind is not passed.
    val rawItems by remember(kind, selected) {
        if (selected == RECENT) graph.vod.recentlyAdded(kind, limit = 300)
        else graph.vod.byCategory(selected)
    }.collectAsState(initial = emptyList())
    // Items are filtered by their own category as well, because the RECENT shelf mixes categories
    // and the sidebar filter alone would not remove them. An empty hidden set returns the raw list
    // unfiltered.
    val items = remember(rawItems, hiddenSeen) {
        when {
            !filterReady -> emptyList()
            hidden.isEmpty() -> rawItems
            else -> rawItems.filter { it.categoryId !in hidden }
        }
    }

    // A selected category that becomes hidden is no longer in the sidebar, so the selection falls
    // back to RECENT.
    LaunchedEffect(hidden, selected) { if (selected in hidden) selected = RECENT }

    // Case-insensitive substring match on the trimmed filter; a blank filter such as three spaces
    // keeps every item. For example, " mat " matches "The Matrix".
    val filtered = remember(items, filter) {
        if (filter.isBlank()) items else items.filter { it.title.contains(filter.trim(), true) }
    }

    Row(Modifier.fillMaxSize()) {
        // Category sidebar
        LazyColumn(
            Modifier.width(240.dp).fillMaxHeight()
                .padding(
                    start = C0reTheme.spacing.m,
                    top = C0reTheme.spacing.m,
                    bottom = C0reTheme.spacing.m,
                ),
            verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xxs),
        ) {
            // The RECENT row comes first and has no item key; the category rows that follow are
            // keyed by their ids.
            item {
                NavRowText(title = texts.recentlyAdded, selected = selected == RECENT, onClick = { selected = RECENT })
            }
            item { HorizontalDivider() }
            // Category ids serve as keys, so rows keep their identity when the list changes; ids
            // must be unique.
            items(categories, key = { it.id }) { cat ->
                NavRowText(title = cat.displayName, selected = cat.id == selected, onClick = { selected = cat.id })
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            GlassTextField(
                value = filter, onValueChange = { filter = it },
                placeholder = texts.filter, leadingIcon = C0reIcons.search,
                modifier = Modifier.fillMaxWidth().padding(C0reTheme.spacing.m),
            )
            // emptyNoSources is chosen only when the unfiltered items are empty on the RECENT
            // shelf. A filter with no matches, or an empty category, shows emptyCategory.
            if (filtered.isEmpty()) {
                // An empty "Recently added" shelf means no source has content yet.
                val emptyText = if (items.isEmpty() && selected == RECENT) texts.emptyNoSources else texts.emptyCategory
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState(
                        title = emptyText,
                        body = "",
                        icon = if (kind == ContentKind.MOVIE) C0reIcons.movie else C0reIcons.series,
                    )
                }
            } else {
                // Adaptive columns are each at least 150dp wide, so a content area 640dp wide
                // holds at most four, and fewer once padding and spacing are taken off.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    contentPadding = PaddingValues(C0reTheme.spacing.m),
                    horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
                    verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.l),
                ) {
                    items(filtered, key = { it.id }) { item ->
                        VodPoster(item, graph, onClick = { onOpen(item) })
                    }
                }
            }
        }
    }
}

/**
 * Sidebar row: a single-line label with a tinted background when selected, clickable over its
 * whole width.
 */
@Composable
fun NavRowText(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(C0reTheme.radii.s)
    // The selected row gets the primary colour at 22% alpha as its background, and transparent
    // otherwise.
    val bg = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.22f) else Color.Transparent
    // Modifier order matters: the focus indication comes before clip, so clipping does not cut it;
    // clip comes before background, so the tint follows the rounded shape; padding comes after
    // clickable, so the whole padded row takes clicks.
    androidx.compose.material3.Text(
        text = title,
        modifier = Modifier
            .fillMaxWidth()
            .c0reFocusIndication(shape, 2.dp, 1f)
            .clip(shape)
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.m),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
internal fun VodPoster(item: VodItem, graph: AppGraph, onClick: () -> Unit) {
    // The resolved image is read as state, so the card recomposes when it changes.
    val image by rememberResolvedImage(item.posterUrl, graph.contentResolver)
    // The subtitle is null when the item has no year.
    PosterCard(
        title = item.title,
        posterUrl = image,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        subtitle = item.year?.toString(),
        width = 150.dp,
    )
}

@Composable
fun VodDetail(
    item: VodItem,
    graph: AppGraph,
    texts: Texts,
    onBack: () -> Unit,
    onPlayMovie: (resume: Boolean) -> Unit,
    onPlayEpisode: (Episode, resume: Boolean) -> Unit,
    // Download control rendered next to Play; draws nothing by default.
    downloadSlot: @Composable (recordingId: String, onDownload: () -> Unit) -> Unit = { _, _ -> },
    onDownloadMovie: () -> Unit = {},
    onDownloadEpisode: (Episode) -> Unit = {},
) {
    // profileId is 1 until the preference emits; the progress queries below are keyed on it and
    // run again when the real id arrives.
    val profileId by graph.preferences.activeProfileId.collectAsState(initial = 1L)
    Row(
        Modifier.fillMaxSize().padding(C0reTheme.spacing.xl),
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xl),
    ) {
        // Left column: Back button above the poster.
        Column(
            Modifier.width(260.dp),
            verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
        ) {
            GlassButton(onClick = onBack, style = GlassButtonStyle.Ghost, icon = C0reIcons.back) {
                Text(texts.back)
            }
            RemoteImage(
                url = item.posterUrl, resolver = graph.contentResolver,
                modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(MaterialTheme.shapes.medium),
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
            Text(item.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineMedium)
            // Null fields are dropped and the rest are joined with a dot. Minutes use integer
            // division: year 1999, genre "Action", rating 8.66 and duration 8190 seconds give
            // "1999  ·  Action  ·  ★ 8.7  ·  136 min".
            val meta = listOfNotNull(
                item.year?.toString(), item.genre,
                item.rating?.let { "★ %.1f".format(it) }, item.durationSec?.let { "${it / 60} min" },
            ).joinToString("  ·  ")
            // When all four fields are null, meta is empty and the line is left out.
            if (meta.isNotEmpty()) Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            item.plot?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge,
                    maxLines = 8, overflow = TextOverflow.Ellipsis)
            }

            if (item.kind == ContentKind.MOVIE) {
                // Unfinished saved progress offers a resume button; the download slot is keyed
                // with the same progress key.
                val progressKey = WatchProgress.keyFor(ProgressType.MOVIE, item.id)
                // The progress flow is keyed on item id and profile, so it is rebuilt when either
                // one changes.
                val progressMap by remember(item.id, profileId) {
                    graph.vod.progressFor(profileId, listOf(progressKey))
                }.collectAsState(initial = emptyMap())
                // Only progress that is started and not completed counts; a position of 0 or a
                // completed entry leaves prior null and shows a plain Play.
                val prior = progressMap[progressKey]?.takeIf { !it.isCompleted && it.positionMs > 0 }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With resumable progress there are two buttons: Resume passes true, and a
                    // secondary Play passes false to start over.
                    if (prior != null) {
                        GlassButton(onClick = { onPlayMovie(true) }, icon = C0reIcons.play) {
                            // The position is converted to seconds for formatTime; 90500 ms
                            // becomes 90.5.
                            Text(texts.resume + " (${formatTime(prior.positionMs / 1_000.0)})")
                        }
                        GlassButton(onClick = { onPlayMovie(false) }, style = GlassButtonStyle.Secondary) { Text(texts.play) }
                    } else {
                        GlassButton(onClick = { onPlayMovie(false) }, icon = C0reIcons.play) { Text(texts.play) }
                    }
                    // The slot gets the same key as the progress lookup as its recordingId.
                    downloadSlot(progressKey, onDownloadMovie)
                }
            } else {
                SeriesEpisodes(item, graph, texts, profileId, onPlayEpisode, downloadSlot, onDownloadEpisode)
            }
        }
    }
}

/**
 * Series detail: loads the episodes when opened, then shows one chip per season and that
 * season's episodes as rows. A failed load shows an error instead of an empty list.
 */
@Composable
private fun SeriesEpisodes(
    series: VodItem,
    graph: com.elredex.desktop.app.AppGraph,
    texts: Texts,
    profileId: Long,
    onPlayEpisode: (Episode, Boolean) -> Unit,
    downloadSlot: @Composable (String, () -> Unit) -> Unit,
    onDownloadEpisode: (Episode) -> Unit,
) {
    // Three states: null while loading, false when the load returns false or throws (runCatching
    // turns the exception into false), otherwise the returned value. Keyed on series.id, so
    // opening another series resets it to null.
    var synced by remember(series.id) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(series.id) {
        synced = runCatching { graph.contentResolver.loadEpisodes(series.id) }.getOrDefault(false)
    }
    // Episodes are shown from this flow, which is separate from the load call, so rows appear
    // whenever the flow emits.
    val episodes by remember(series.id) { graph.vod.episodes(series.id) }.collectAsState(initial = emptyList())
    // toSortedMap orders the seasons ascending, so the chips run in ascending order and the
    // default season is the lowest number.
    val bySeason = remember(episodes) { episodes.groupBy { it.season }.toSortedMap() }
    var selectedSeason by remember(series.id) { mutableStateOf<Int?>(null) }
    // Until a chip is clicked, the lowest season is active; it is null only when there are no
    // episodes.
    val activeSeason = selectedSeason ?: bySeason.keys.firstOrNull()
    // New keys rebuild the progress flow below, so progress follows the current episode list.
    val episodeKeys = remember(episodes) {
        episodes.map { com.elredex.core.model.WatchProgress.keyFor(com.elredex.core.model.ProgressType.EPISODE, it.id) }
    }
    val progressMap by remember(episodeKeys, profileId) {
        graph.vod.progressFor(profileId, episodeKeys)
    }.collectAsState(initial = emptyMap())

    // Available episodes are shown whatever synced holds, so stored episodes still appear when the
    // load fails.
    when {
        // No episodes yet: still loading, load failed, or the series is genuinely empty.
        episodes.isEmpty() -> when (synced) {
            // The else branch below covers synced == true, meaning the load succeeded and returned
            // no episodes.
            null -> LoadingIndicator(label = texts.episodesLoading)
            false -> Text(texts.episodesFailed, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium)
            else -> Text(texts.emptyCategory, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        else -> {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                bySeason.keys.forEach { season ->
                    GlassChip(season == activeSeason, { selectedSeason = season }, "${texts.season} $season")
                }
            }
            androidx.compose.foundation.lazy.LazyColumn(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                // The empty-list fallback applies only when activeSeason has no entry, which does
                // not happen once episodes is non-empty.
                val eps = bySeason[activeSeason] ?: emptyList()
                // Rows are ordered by episode number. Lazy list keys must be
                // unique, so episode ids must not repeat within a season.
                items(eps.sortedBy { it.episode }, key = { it.id }) { ep ->
                    val key = com.elredex.core.model.WatchProgress.keyFor(
                        com.elredex.core.model.ProgressType.EPISODE, ep.id,
                    )
                    // Same rule as for movies: only started, unfinished progress makes the episode
                    // resumable.
                    val prior = progressMap[key]?.takeIf { !it.isCompleted && it.positionMs > 0 }
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()) {
                        // One button per episode; the resume flag is true exactly when prior
                        // exists, so a started episode always resumes.
                        GlassButton(
                            onClick = { onPlayEpisode(ep, prior != null) },
                            icon = C0reIcons.play, style = GlassButtonStyle.Secondary,
                            modifier = Modifier.weight(1f),
                        ) {
                            // The saved position is appended only for resumable episodes, for
                            // example "E3  ·  Title  (…)"; otherwise the tail is empty.
                            val tail = prior?.let { "  (${formatTime(it.positionMs / 1_000.0)})" } ?: ""
                            Text("E${ep.episode}  ·  ${ep.title}$tail", maxLines = 1,
                                overflow = TextOverflow.Ellipsis)
                        }
                        Spacer(Modifier.width(8.dp))
                        // The slot is keyed with the same episode progress key that is used for
                        // the lookup.
                        downloadSlot(key) { onDownloadEpisode(ep) }
                    }
                }
            }
        }
    }
}
