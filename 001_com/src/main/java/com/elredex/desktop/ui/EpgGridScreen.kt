package com.elredex.desktop.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Sentinelas da linha de categorias. */
private const val ALL = -1L
private const val FAVORITES = -2L

/** Bloco de tempo do guia: 30 min. */
private const val SLOT_MS = 30 * 60_000L

/** Janela do guia: 2h no passado, 24h no futuro. */
private const val BEFORE_MS = 2 * 60 * 60_000L
private const val AFTER_MS = 24 * 60 * 60_000L

/** Escala da grade: dp por minuto de programação. */
private val DP_PER_MIN = 4.dp

/**
 * Fractional minutes are kept; for example, 30 min → 120 dp.
 */
private fun msToDp(ms: Long): Dp = DP_PER_MIN * (ms / 60_000f)

/** Altura de cada linha de canal. */
internal val ROW_HEIGHT = 56.dp

/** Largura do painel fixo de canais. */
private val CHANNEL_WIDTH = 190.dp

/** Linhas pré-carregadas além da última visível. */
private const val PRELOAD_ROWS = 6

/**
 * Grade de EPG: linha de categorias, cabeçalho de horas e linhas de canais
 * com rolagem horizontal compartilhada; o EPG é carregado só para as linhas
 * visíveis.
 *
 * @param onPlay toca o canal escolhido no diálogo de detalhe.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun EpgGridScreen(graph: AppGraph, texts: Texts, onPlay: (Channel) -> Unit) {
    val categories = remember { graph.live.categories(ContentKind.LIVE) }
        .collectAsState(initial = emptyList())
    // rememberSaveable keeps the chosen category or sentinel across saved-state restores.
    val selectedCategoryState = rememberSaveable { mutableStateOf(ALL) }
    var selectedCategory by selectedCategoryState
    // A new flow for each category. Until it emits, the initial empty list shows the empty hint.
    // It also changes channelList, which resets the EPG cache and restarts loading.
    val channels = remember(selectedCategory) {
        when (selectedCategory) {
            ALL -> graph.live.visibleChannels()
            FAVORITES -> graph.live.favorites()
            else -> graph.live.channels(selectedCategory)
        }
    }.collectAsState(initial = emptyList())
    // Tick de 30 s — atualiza a linha do momento atual.
    val nowMsState = remember { mutableStateOf(graph.clock.nowMs()) }
    var nowMs by nowMsState
    // Updates nowMs only; windowStart stays fixed for the life of the screen.
    LaunchedEffect(Unit) { while (true) { delay(30_000); nowMs = graph.clock.nowMs() } }
    // Janela e células derivam do RELÓGIO DA PLATAFORMA, alinhadas a 30 min.
    val windowStart = remember { graph.clock.nowMs() - BEFORE_MS }
        .let { it / SLOT_MS * SLOT_MS }
    // windowStart is remembered once and floored to a 30 min multiple of epoch time. With now at
    // 10:17, start is 08:00 and end is 10:00 the next day (26 h). The 30 s tick moves only the now
    // line, never the window.
    val windowEnd = windowStart + BEFORE_MS + AFTER_MS
    // At 4 dp per minute, 26 h = 1560 min = 6240 dp.
    val totalWidth = msToDp(windowEnd - windowStart)
    val hState = rememberScrollState()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Resolução de dp→px para o alvo de rolagem "momento atual".
    val density = LocalDensity.current
    val channelList = channels.value

    // Cache de EPG por canal; chaveado também pela lista para não vazar entre
    // categorias.
    val epg = remember(channelList) { mutableStateMapOf<String, List<EpgProgram>>() }
    // Detalhe da célula clicada (canal + programa).
    val detailState = remember { mutableStateOf<Pair<Channel, EpgProgram>?>(null) }
    var detail by detailState

    // Posiciona o scroll no momento atual assim que o canvas tem largura.
    LaunchedEffect(Unit) {
        // Wait until layout gives the canvas a width; before that, maxValue is 0 and scrollTo
        // would clamp to 0.
        snapshotFlow { hState.maxValue }.first { it > 0 }
        hState.scrollTo(nowScrollPx(density, windowStart, nowMsState))
    }

    // Rolagem vertical lazy → carregamento EPG SOB DEMANDA (viewport ± folga).
    LaunchedEffect(channelList) {
        snapshotFlow {
            // With no visible items yet, both ends fall back to 0, so the first pass loads rows 0
            // to 6.
            listState.layoutInfo.visibleItemsInfo.let { v ->
                (v.firstOrNull()?.index ?: 0) to (v.lastOrNull()?.index ?: 0)
            }
        }
            .collect { (firstVisible, lastVisible) ->
                val range = (firstVisible - 3)..(lastVisible + PRELOAD_ROWS)
                range.forEach { index ->
                    val channel = channels.value.getOrNull(index) ?: return@forEach
                    if (channel.id in epg) return@forEach
                    // The empty placeholder goes in before the fetch starts, so later scroll
                    // emissions skip this channel while its request is still running. A failed
                    // fetch also ends as an empty list and is not retried until the channel list
                    // changes and the cache is rebuilt.
                    epg[channel.id] = emptyList() // guarda de reentrância
                    // Runs in the effect's scope, so requests still running are cancelled when
                    // channelList changes.
                    launch {
                        epg[channel.id] = runCatching {
                            graph.guide.guide(channel, windowStart, windowEnd)
                        }.getOrDefault(emptyList())
                    }
                }
            }
    }

    Column(Modifier.fillMaxSize().padding(C0reTheme.spacing.m)) {
        // Linha de categorias + botão que leva a rolagem ao momento atual.
        Row(verticalAlignment = Alignment.CenterVertically) {
            LazyRow(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
            ) { categoryRow(selectedCategoryState, texts, categories, this) }
            GlassButton(
                onClick = {
                    scope.launch { hState.animateScrollTo(nowScrollPx(density, windowStart, nowMsState)) }
                },
                modifier = Modifier.padding(start = C0reTheme.spacing.s),
                style = GlassButtonStyle.Secondary,
            ) { refreshLabel(texts, this) }
        }
        // Returns before the grid is built. The effects above still run, but there are no visible
        // rows to load.
        if (channelList.isEmpty()) {
            EmptyHint(texts.epgNoChannels)
            return@Column
        }
        // Rolagem horizontal com a rodinha do mouse (estilo desktop).
        Column(
            Modifier.fillMaxSize().padding(top = 8.dp)
                .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { pointerScroll(hState, this, it) },
        ) {
            // Cabeçalho de horas; compartilha o MESMO scroll horizontal.
            Row(verticalAlignment = Alignment.Top) {
                // Same width as the channel panel, so hour labels line up with the cells below.
                Box(Modifier.width(CHANNEL_WIDTH)) // canto do painel fixo
                // Header and channel rows share hState, so their time axes stay aligned.
                Box(Modifier.weight(1f).horizontalScroll(hState)) {
                    Box(Modifier.width(totalWidth).height(28.dp)) {
                        var t = windowStart
                        // One label per 30 min slot, 52 in total across the 26 h window.
                        while (t < windowEnd) {
                            Text(
                                text = clockTime(t),
                                modifier = Modifier
                                    .offset(x = msToDp(t - windowStart))
                                    .padding(start = 4.dp, top = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            t += SLOT_MS
                        }
                        NowLine(nowMs, windowStart, height = 28.dp)
                    }
                }
            }
            // Linhas: lazy vertical, horizontal compartilhado.
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                channelRows(channels, graph, onPlay, hState, totalWidth, epg, texts, windowStart, nowMsState, windowEnd, detailState, this)
            }
        }
    }

    detail?.let { (channel, program) ->
        // Programa no ar → ação primária "Assistir agora"; senão só fechar.
        val airing = program.isAiringAt(nowMs)
        AlertDialog(
            onDismissRequest = { detail = null },
            title = { Text(program.title, style = MaterialTheme.typography.titleMedium) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                    Text(channel.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        "${clockTime(program.startAtMs)} – ${clockTime(program.endAtMs)}" +
                            "    ${durationLabel(program.endAtMs - program.startAtMs)}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    if (!airing) {
                        Text(
                            texts.liveProgramReplayHint,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (program.description.isNotBlank()) {
                        Text(program.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                if (airing) {
                    // Plays, then closes the dialog.
                    GlassButton(onClick = { onPlay(channel); detail = null }) {
                        Text(texts.watchNow, style = MaterialTheme.typography.labelLarge)
                    }
                } else {
                    GlassButton(onClick = { detail = null }) {
                        Text(texts.epgClose, style = MaterialTheme.typography.labelLarge)
                    }
                }
            },
            dismissButton = if (airing) { {
                GlassButton(
                    onClick = { detail = null },
                    style = GlassButtonStyle.Secondary,
                ) { Text(texts.cancelAction, style = MaterialTheme.typography.labelLarge) }
            } } else null,
        )
    }
}
