/*
 * Launches the ready offer on the IO dispatcher with the don't-ask flag and puts the start-failed
 * text in the error state if launch fails; a null launcher does nothing.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.desktop.external.ExternalPlayerLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startExternalPlayer(
    externalPlayers: ExternalPlayerLauncher?,
    ready: ExternalPlayerLauncher.OfferResult.Ready,
    dontAsk: Boolean,
    texts: Texts,
    externalError: MutableState<String?>,
) {
        withContext(Dispatchers.IO) { externalPlayers?.launch(ready, dontAsk) }
            ?.onFailure { externalError.value = texts.extStartFailed }
    }
