package com.elredex.desktop.ui.player

import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.ui.hiddenCategoryIds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Everything the player overlay needs beyond the raw `Player`: live-TV state, EPG, and the
 * subtitle-search provider.
 */
class PlayerExtras(
    val channel: Channel? = null,
    val channels: Flow<List<Channel>>? = null,
    val onPlayChannel: ((Channel) -> Unit)? = null,
    val nowNext: (suspend (Channel) -> Pair<EpgProgram?, EpgProgram?>)? = null,
    val subtitles: SubtitleSearchProvider? = null,
) {
    companion object {
        /**
         * Every extra is left null, for playback with no live channel, EPG or subtitle search.
         */
        val None = PlayerExtras()

        /** Builds the player extras from the app graph: visible channels, now/next EPG and subtitle search. */
        fun forGraph(
            graph: AppGraph,
            channel: Channel?,
            onPlayChannel: (Channel) -> Unit,
        ) = PlayerExtras(
            channel = channel,
            channels = graph.live.visibleChannels().combine(hiddenCategoryIds(graph)) { list, hidden ->
                if (hidden.isEmpty()) list else list.filter { it.categoryId !in hidden }
            },
            onPlayChannel = onPlayChannel,
            nowNext = { ch ->
                val epgId = ch.epgChannelId?.takeIf { it.isNotBlank() }
                if (epgId == null) null to null else {
                    // A single timestamp is read so that the query window and the now/next pick
                    // agree on the same instant.
                    val now = System.currentTimeMillis()
                    // Only programs from now to six hours ahead are fetched. A channel missing
                    // from the result map gives an empty list rather than null.
                    val programs = graph.live.programsInWindow(
                        listOf(epgId),
                        now,
                        now + NOW_NEXT_WINDOW_MS,
                    )[epgId].orEmpty()
                    NowNext.pick(programs, now)
                }
            },
            subtitles = OpenSubtitlesProvider(graph.secureStorage, graph.okHttp),
        )

        // How far ahead to look for "next" when resolving now/next (six hours).
        private const val NOW_NEXT_WINDOW_MS = 6 * 3_600_000L
    }
}
