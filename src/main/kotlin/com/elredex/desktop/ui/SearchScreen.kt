/*
 * Shows a search field and, as the query changes, fetches results from graph.search, removes items
 * whose category is in the hidden set, and lists what remains as titled groups of clickable cards.
 * SearchScreen holds the query and result state. A LaunchedEffect keyed on the query and the
 * hidden set recomputes the results, calling withoutHidden, which looks up each item's category
 * through categoryIdOf. The section helper adds a header and one card per result for each
 * non-empty group, and clicking a card passes that result to onResult.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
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

import com.elredex.core.designsystem.component.EmptyState
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.component.SectionHeader
import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SearchResult
import com.elredex.core.model.SearchResultType
import com.elredex.core.model.SearchResults
import com.elredex.desktop.app.AppGraph

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** The desktop global search screen. Debounces the query by 250 ms and drops results from
 *  hidden categories. Results are grouped into channels / programs / movies / series and
 *  reported through [onResult]. */
@Composable
fun SearchScreen(graph: AppGraph, texts: Texts, onResult: (SearchResult) -> Unit) {
    // rememberSaveable keeps the typed query through state restoration, while results use plain
    // remember and are rebuilt by the effect.
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<SearchResults?>(null) }
    // Parental filtering is applied only once the hidden set has loaded, so a
    // protected category's items can never flash into view while it is still null.
    val hiddenState by remember { hiddenCategoryIds(graph) }.collectAsState(null)
    val filterReady = hiddenState != null
    val hidden = hiddenState ?: emptySet()

    // A change to either key cancels the running effect, including its pending delay, and starts a
    // new one; this cancellation is what turns the delay into a debounce.
    LaunchedEffect(query, hiddenState) {
        // Until the hidden set emits, results stay at their current value, null at first, so
        // nothing is listed.
        if (!filterReady) return@LaunchedEffect
        if (query.isBlank()) {
            results = null
            return@LaunchedEffect
        }
        // Debounce typing before hitting the repository.
        delay(250L)
        // A failed search or lookup gives null, which shows nothing, the same as a blank query.
        // CancellationException is rethrown so that a superseded run stops instead of storing
        // stale results.
        val out = runCatching {
            val r = graph.search.search(query, graph.clock.nowMs())
            // When nothing is hidden, this skips the per-item category lookups.
            if (hidden.isEmpty()) r else withoutHidden(r, graph, hidden)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        results = out
    }

    Column(Modifier.fillMaxSize().padding(C0reTheme.spacing.l)) {
        GlassTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            label = texts.searchHint,
            leadingIcon = C0reIcons.search,
        )
        val current = results
        // null shows only the field, an empty result shows the empty state, and anything else is
        // listed.
        when {
            current == null -> Unit
            current.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    EmptyState(texts.searchNothing, "", icon = C0reIcons.search)
                }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(top = C0reTheme.spacing.m),
                verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
            ) {
                // Groups always appear in this fixed order: channels, programs, movies, series.
                section(texts.channels, current.channels, graph, onResult)
                section(texts.programs, current.programs, graph, onResult)
                section(texts.navMovies, current.movies, graph, onResult)
                section(texts.navSeries, current.series, graph, onResult)
            }
        }
    }
}

private fun LazyListScope.section(
    title: String,
    items: List<SearchResult>,
    graph: AppGraph,
    onResult: (SearchResult) -> Unit,
) {
    // An empty group adds neither a header nor any items.
    if (items.isEmpty()) return
    item { SectionHeader(title, Modifier.padding(top = C0reTheme.spacing.s)) }
    // The key combines type and id, so a movie and a series that share id 7 get the distinct keys
    // "MOVIE-7" and "SERIES-7".
    items(items, key = { "${it.type}-${it.id}" }) { result ->
        GlassCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = C0reTheme.spacing.s),
            onClick = { onResult(result) },
            shape = MaterialTheme.shapes.medium,
            contentPadding = PaddingValues(C0reTheme.spacing.s),
        ) {
            SearchResultRow(result, graph)
        }
    }
}

/** Drops results whose category is hidden, resolving each item to its category id. */
private suspend fun withoutHidden(
    results: SearchResults,
    graph: AppGraph,
    hidden: Set<Long>,
): SearchResults {
    // filter is inline, so the suspending lookup can run inside its lambda. A null category id is
    // never in a Set<Long>, so items with an unknown category are kept.
    suspend fun keep(list: List<SearchResult>) =
        list.filter { categoryIdOf(graph, it) !in hidden }
    // copy replaces only the four lists.
    return results.copy(
        channels = keep(results.channels),
        programs = keep(results.programs),
        movies = keep(results.movies),
        series = keep(results.series),
    )
}

/** Resolves a result back to its category id (a program through its channel); null if unknown. */
private suspend fun categoryIdOf(graph: AppGraph, r: SearchResult): Long? = when (r.type) {
    SearchResultType.CHANNEL -> graph.live.getChannel(r.id)?.categoryId
    // A program is traced through its epgChannelId to a channel. If either lookup misses, the
    // result is null and the item is kept.
    SearchResultType.PROGRAM ->
        graph.live.program(r.id)?.let { graph.live.channelForEpgId(it.epgChannelId)?.categoryId }
    SearchResultType.MOVIE, SearchResultType.SERIES -> graph.vod.getItem(r.id)?.categoryId
}
