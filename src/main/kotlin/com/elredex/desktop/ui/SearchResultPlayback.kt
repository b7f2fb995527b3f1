/*
 * Acts on a chosen search result: channels and programs start live playback, while movies and
 * series load their VOD item into state.detail.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState

import com.elredex.core.model.SearchResult
import com.elredex.core.model.SearchResultType

import kotlinx.coroutines.CoroutineScope

internal class SearchResultPlayback(
    private val result: SearchResult,
    private val state: AppState,
    private val scope: CoroutineScope,
    private val texts: Texts,
    private val pendingMessage: MutableState<String?>,
) {
    suspend operator fun invoke() {
        when (result.type) {
            SearchResultType.CHANNEL -> {
                // A null lookup ends the call quietly, leaving playingChannel and playback
                // unchanged.
                val channel = state.graph.live.getChannel(result.id) ?: return
                state.playingChannel = channel
                // The request wrapper is passed unevaluated, so forChannel runs only when
                // launchPlayback invokes it.
                launchPlayback(scope, texts, state, pendingMessage, PlaybackRequestForSearchChannel(state, channel))
            }
            SearchResultType.PROGRAM -> {
                // Both lookups must succeed before anything changes; an unknown program or EPG id
                // returns early.
                val program = state.graph.live.program(result.id) ?: return
                // Programs are played through the channel carrying their EPG id
                val channel = state.graph.live.channelForEpgId(program.epgChannelId) ?: return
                state.playingChannel = channel
                launchPlayback(scope, texts, state, pendingMessage, PlaybackRequestForSearchProgram(state, channel))
            }
            SearchResultType.MOVIE,
            SearchResultType.SERIES,
            -> {
                // Movies and series need no channel; whatever getItem returns replaces the
                // previous detail.
                state.detail = state.graph.vod.getItem(result.id)
            }
        }
    }
}
