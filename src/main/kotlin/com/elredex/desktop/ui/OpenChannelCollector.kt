/*
 * Opens each channel id the collected flow emits, passing it with the stored scope, state, texts
 * and pending-message holder to openChannelById.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Requested channel id -> open it.
internal class OpenChannelCollector(
    private val scope: CoroutineScope,
    private val state: AppState,
    private val texts: Texts,
    private val pendingMessage: MutableState<String?>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        openChannelById(scope, state, texts, pendingMessage, value)
    }
}
