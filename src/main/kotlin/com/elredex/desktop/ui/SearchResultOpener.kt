/*
 * Opens a search result according to its type: channels and programs start playback, and movies
 * and series set state.detail. Live lookups go through state.graph.live and VOD lookups go through
 * state.graph.vod. When a live lookup returns null, the call ends without starting playback or
 * changing playingChannel.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState

import com.elredex.core.model.SearchResult
import com.elredex.core.model.SearchResultType

import kotlinx.coroutines.CoroutineScope

private class SearchResultOpener(
    private val result: SearchResult,
    private val state: AppState,
    private val scope: CoroutineScope,
    private val texts: Texts,
    private val pendingMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (result.type) {
            SearchResultType.CHANNEL -> {
                state.graph.live.getChannel(result.id)?.let { channel ->
                    state.playingChannel = channel
                    // playingChannel is set before the launch, and playback runs in the scope
                    // passed to the constructor, not in the invoke argument.
                    launchPlayback(this.scope, texts, state, pendingMessage, PlaybackRequestForSearchChannel(state, channel))
                }
            }
            SearchResultType.PROGRAM -> {
                val program = state.graph.live.program(result.id) ?: return
                // A program is played on the channel that carries its EPG id
                state.graph.live.channelForEpgId(program.epgChannelId)?.let { channel ->
                    state.playingChannel = channel
                    launchPlayback(this.scope, texts, state, pendingMessage, PlaybackRequestForSearchProgram(state, channel))
                }
            }
            SearchResultType.MOVIE,
            SearchResultType.SERIES,
            -> {
                // Movies and series share one path: the VOD item with the result's id becomes
                // state.detail.
                state.detail = state.graph.vod.getItem(result.id)
            }
        }
    }
}
