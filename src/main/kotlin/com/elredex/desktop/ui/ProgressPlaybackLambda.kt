/*
 * Resumes playback from one saved watch-progress entry. Movies are looked up as VOD items, and
 * episodes are looked up together with their parent series. A found item goes to launchPlayback
 * with a request-building lambda, while a missing item or any other progress type sets the
 * playback-unavailable message instead.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.core.model.ProgressType
import com.elredex.core.model.WatchProgress
import kotlinx.coroutines.CoroutineScope

// One progress entry -> resume: a movie replays, an episode plays within its series.
internal class ProgressPlaybackLambda(
    private val progress: WatchProgress,
    private val state: AppState,
    private val texts: Texts,
    private val scope: CoroutineScope,
    private val pendingMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        when (progress.type) {
            ProgressType.MOVIE ->
                state.graph.vod.getItem(progress.itemId)?.let {
                    launchPlayback(scope, texts, state, pendingMessage, { state.localMovieRequest(it) })
                } ?: setPendingMessage(pendingMessage, texts.playbackUnavailable)
            ProgressType.EPISODE -> {
                val episode = state.graph.vod.getEpisode(progress.itemId)
                // The series is fetched only when the episode exists, since building an episode
                // request needs both.
                val series = episode?.let { state.graph.vod.getItem(it.seriesId) }
                if (episode != null && series != null) {
                    launchPlayback(scope, texts, state, pendingMessage, { state.localEpisodeRequest(series, episode) })
                } else {
                    setPendingMessage(pendingMessage, texts.playbackUnavailable)
                }
            }
            else -> setPendingMessage(pendingMessage, texts.playbackUnavailable)
        }
    }
}

/** Shows [text] through the pending snackbar message. */
private fun setPendingMessage(pendingMessage: MutableState<String?>, text: String) {
    // Setting the value replaces any message still pending.
    pendingMessage.value = text
}
