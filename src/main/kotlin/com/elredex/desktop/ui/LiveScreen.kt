/*
 * Builds the desktop Live TV screen from three panes: categories, a filterable channel list, and a
 * detail panel for the selected channel. Hidden category ids, categories and channels come from
 * `graph` flows. Channels pass through a fixed chain: a flow chosen by the selected category, then
 * removal of hidden categories, then a name filter. The resulting list drives the selection, a
 * single "now playing" EPG lookup and the rows. The detail panel re-reads the selected channel
 * from the unfiltered list, loads its upcoming programs and launches favorite toggles on the
 * screen's coroutine scope.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassListDivider
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.component.ProgressStrip
import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.ContentResolver
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/** Sentinelle « toutes les chaînes visibles ». */
private const val ALL = -1L

/** Sentinelle « favoris ». */
private const val FAVORITES = -2L

/**
 * Live TV desktop — catégories + filtre + liste (numéro, logo, EPG « en cours ») +
 * détail (programme).
 */
@Composable
fun LiveScreen(
    graph: AppGraph,
    texts: Texts,
    onPlay: (Channel) -> Unit,
    onMultiView: (Channel) -> Unit = {},
) {
    // Collecting with a null initial value makes null mean "hidden set not loaded yet".
    // `filterReady` tells this apart from an empty set, so categories and channels stay empty
    // until the first emission, and hidden entries are never shown briefly.
    val hiddenIds by remember { hiddenCategoryIds(graph) }.collectAsState(null)
    val filterReady = hiddenIds != null
    val hidden = hiddenIds ?: emptySet()
    val allCategories by remember { graph.live.categories(ContentKind.LIVE) }.collectAsState(emptyList())
    // Keyed on `hiddenIds` rather than `hidden`, because `hidden` is rebuilt on every
    // recomposition while `hiddenIds` changes only when the flow emits.
    val categories = remember(allCategories, hiddenIds) {
        if (!filterReady) emptyList() else allCategories.filter { it.id !in hidden }
    }
    // ALL and FAVORITES are negative sentinels, and any other value is passed on as a real
    // category id. `rememberSaveable` keeps the selection and the filter text in saved state.
    var selectedCategory by rememberSaveable { mutableStateOf(ALL) }
    var filter by rememberSaveable { mutableStateOf("") }

    // The flow is rebuilt only when the selection changes. Creating a new flow on every
    // recomposition would restart `collectAsState` each time.
    val channelsFlow = remember(selectedCategory) {
        when (selectedCategory) {
            ALL -> graph.live.visibleChannels()
            FAVORITES -> graph.live.favorites()
            else -> graph.live.channels(selectedCategory)
        }
    }
    val rawChannels by channelsFlow.collectAsState(emptyList())
    // Channels of hidden categories are removed even from the ALL and favorites lists. When
    // nothing is hidden, the raw list is returned as is, with no copy.
    val allChannels = remember(rawChannels, hiddenIds) {
        when {
            !filterReady -> emptyList()
            hidden.isEmpty() -> rawChannels
            else -> rawChannels.filter { it.categoryId !in hidden }
        }
    }
    // Si la catégorie sélectionnée vient d'être masquée, on bascule sur « Toutes ».
    LaunchedEffect(hidden, selectedCategory) {
        if (selectedCategory in hidden) selectedCategory = ALL
    }
    // Matching is a case-insensitive substring test on the trimmed filter. For example, " news "
    // matches "BBC News". A blank filter returns `allChannels` unchanged.
    val channels = remember(allChannels, filter) {
        if (filter.isBlank()) allChannels
        else allChannels.filter { it.name.contains(filter.trim(), ignoreCase = true) }
    }

    var selected by remember { mutableStateOf<Channel?>(null) }
    // Runs again whenever the visible list changes. The current selection is kept only if its id
    // is still listed; otherwise the first channel is selected. On an empty list the selection
    // becomes null, and the detail panel goes blank.
    LaunchedEffect(channels) {
        if (selected == null || channels.none { it.id == selected?.id }) {
            selected = channels.firstOrNull()
        }
    }
    val scope = rememberCoroutineScope()

    // The time is taken once per channel list, so the EPG query and every progress bar use the
    // same instant. Bars do not advance until the list changes.
    val now = remember(channels) { graph.clock.nowMs() }
    // Restarts when `channels` changes and queries each distinct EPG id once. Any failure gives an
    // empty map, so rows simply show no programme. The map is keyed by EPG channel id, not by
    // channel id.
    val nowPlaying by produceState(emptyMap<String, EpgProgram>(), channels) {
        val epgIds = channels.mapNotNull { it.epgChannelId }.distinct()
        value = if (epgIds.isEmpty()) emptyMap()
        else runCatching { graph.live.nowPlaying(epgIds, now) }.getOrElse { emptyMap() }
    }

    Row(
        modifier = Modifier.fillMaxSize().padding(C0reTheme.spacing.m),
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
        verticalAlignment = Alignment.Top,
    ) {
        // Catégories (verre mat).
        GlassCard(modifier = Modifier.width(240.dp).fillMaxHeight(), contentPadding = PaddingValues(C0reTheme.spacing.s)) {
            // Two fixed entries and a divider come first, then the visible categories keyed by id.
            // Selecting any entry swaps the channel flow above.
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    CategoryRow(texts.allChannels, selectedCategory == ALL) { selectedCategory = ALL }
                }
                item {
                    CategoryRow("★ ${texts.favorites}", selectedCategory == FAVORITES) { selectedCategory = FAVORITES }
                }
                item { GlassListDivider() }
                items(categories, key = { it.id }) { c ->
                    CategoryRow(c.displayName, selectedCategory == c.id) { selectedCategory = c.id }
                }
            }
        }

        // Filtre + liste des chaînes.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
        ) {
            GlassTextField(
                value = filter,
                onValueChange = { filter = it },
                placeholder = texts.filter,
                leadingIcon = C0reIcons.search,
                modifier = Modifier.fillMaxWidth(),
            )
            // The "no sources" text appears only on ALL when the unfiltered list is empty, which
            // also holds before the hidden set has loaded. An empty category, empty favorites or a
            // filter with no match shows the category text.
            if (channels.isEmpty()) {
                EmptyHint(
                    if (allChannels.isEmpty() && selectedCategory == ALL) texts.emptyNoSources
                    else texts.emptyCategory,
                )
            } else {
                val listState = rememberLazyListState()
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
                ) {
                    // Rows are keyed and highlighted by id rather than by instance, so a refreshed
                    // Channel object still matches the stored selection.
                    items(channels, key = { it.id }) { ch ->
                        ChannelRow(
                            channel = ch,
                            program = ch.epgChannelId?.let { nowPlaying[it] },
                            now = now,
                            selected = selected?.id == ch.id,
                            graph = graph,
                            modifier = Modifier.clickable { selected = ch },
                        )
                    }
                }
            }
        }

        // Détail (verre mat) : reçoit la version à jour de la chaîne issue de `allChannels`.
        // N'affiche rien tant qu'aucune chaîne n'est sélectionnée.
        val current = selected
        GlassCard(
            modifier = Modifier.width(360.dp).fillMaxHeight(),
            contentPadding = PaddingValues(0.dp),
        ) {
            // If the selected id is no longer in `allChannels`, the stored snapshot is shown
            // instead. Play, multi-view and favorite callbacks receive the snapshot `sel`. The
            // toggle runs on the composition's scope, which is cancelled when the screen leaves
            // composition.
            current?.let { sel ->
                val fresh = allChannels.firstOrNull { it.id == sel.id } ?: sel
                ChannelDetail(
                    channel = fresh,
                    graph = graph,
                    texts = texts,
                    onPlay = { onPlay(sel) },
                    onMultiView = { onMultiView(sel) },
                    onToggleFavorite = { scope.launch { toggleChannelFavorite(graph, sel) } },
                )
            }
        }
    }
}

/**
 * A full-width clickable title, tinted with the primary colour at 18% alpha when selected and cut
 * to one line with an ellipsis.
 */
@Composable
internal fun CategoryRow(title: String, selected: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Text(
        text = title,
        color = if (selected) cs.primary else cs.onSurface,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(if (selected) cs.primary.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = C0reTheme.spacing.m, vertical = C0reTheme.spacing.s + C0reTheme.spacing.xs),
    )
}

/**
 * Ligne d'une chaîne : numéro, miniature (logo avec repli initiales), nom (★ si favori) et EPG
 * « en cours » (heure + titre + barre de progression).
 */
@Composable
private fun ChannelRow(
    channel: Channel,
    program: EpgProgram?,
    now: Long,
    selected: Boolean,
    graph: AppGraph,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val rowModifier = modifier
        .fillMaxWidth()
        .clip(MaterialTheme.shapes.medium)
        .background(if (selected) cs.primary.copy(alpha = 0.18f) else cs.surfaceContainerLow)
        .padding(horizontal = C0reTheme.spacing.m, vertical = C0reTheme.spacing.s)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
        modifier = rowModifier,
    ) {
        // Fixed 40 dp number column that is left blank when the number is null, so logos and names
        // stay aligned across rows.
        Text(
            text = channel.number?.toString() ?: "",
            color = cs.onSurfaceVariant,
            modifier = Modifier.width(40.dp),
        )
        // Without a usable logo URL, the placeholder is the first two letters of the name in upper
        // case; for example "France 2" gives "FR".
        RemoteImage(
            url = channel.logoUrl,
            resolver = (graph.contentResolver as ContentResolver),
            modifier = Modifier.size(width = 64.dp, height = 40.dp),
            contentScale = ContentScale.Fit,
            placeholder = if (channel.logoUrl.isNullOrBlank()) channel.name.take(2).uppercase() else null,
        )
        Column(Modifier.weight(1f)) {
            Text(
                text = (if (channel.isFavorite) "★ " else "") + channel.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
            )
            if (program != null) {
                Text(
                    text = "${clockTime(program.startMs)}  ${program.title}",
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The span is forced to at least 1 ms, which avoids dividing by zero for
                // zero-length programmes. For example, start 20:00, end 21:00 and now 20:15 gives
                // 0.25. A time before the start clamps to 0 and a time after the end clamps to 1.
                val span = (program.endMs - program.startMs).coerceAtLeast(1L)
                val progress = ((now - program.startMs).toFloat() / span).coerceIn(0f, 1f)
                ProgressStrip(progress = progress, modifier = Modifier.padding(top = C0reTheme.spacing.xs))
            }
        }
    }
}

/**
 * Detail panel that shows the logo, name, group, action buttons and the remaining programmes of
 * one channel.
 */
@Composable
private fun ChannelDetail(
    channel: Channel,
    graph: AppGraph,
    texts: Texts,
    onPlay: () -> Unit,
    onMultiView: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The time and the query are keyed on the channel id only. A new Channel instance with the
    // same id, such as after a favorite toggle, reuses both.
    val now = remember(channel.id) { graph.clock.nowMs() }
    val upcoming by remember(channel.id) {
        val epgId = channel.epgChannelId
        // The query starts four hours (14,400,000 ms) before now and returns at most 30
        // programmes, so a long programme already in progress is included. `relevant` then drops
        // those that have already ended. Without an EPG id, an empty flow leads to the `noEpg`
        // text.
        if (epgId != null) graph.live.upcoming(epgId, fromMs = now - 4 * 60 * 60 * 1000L, limit = 30)
        else flowOf<List<EpgProgram>>(emptyList())
    }.collectAsState(emptyList())
    val relevant = upcoming.filter { it.endMs > now }

    Column(modifier = Modifier.fillMaxSize().padding(C0reTheme.spacing.l), verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
        if (!channel.logoUrl.isNullOrBlank()) {
            RemoteImage(
                url = channel.logoUrl,
                resolver = (graph.contentResolver as ContentResolver),
                modifier = Modifier.fillMaxWidth().height(120.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Text(channel.name, style = MaterialTheme.typography.titleLarge)
        channel.groupTitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassButton(onClick = onPlay, icon = C0reIcons.play) { Text(texts.play) }
            GlassButton(onClick = onToggleFavorite, style = GlassButtonStyle.Secondary) {
                // Reads `isFavorite` from the refreshed channel, so the label flips once the
                // repository emits the updated list.
                Text(if (channel.isFavorite) texts.removeFavorite else texts.addFavorite)
            }
        }
        // Ouvre le panneau multi-flux avec cette chaîne.
        GlassButton(onClick = onMultiView, style = GlassButtonStyle.Secondary) {
            Text("▦ ${texts.multiView}")
        }

        GlassListDivider(modifier = Modifier.padding(horizontal = 0.dp))
        if (relevant.isEmpty()) {
            Text(texts.noEpg, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m)) {
                // Programmes are keyed by their id, and each line shows the start time and the
                // title.
                items(relevant, key = { it.id }) { p ->
                    Text(
                        "${clockTime(p.startMs)}  ${p.title}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
