/*
 * Runs an approved external launch on the IO dispatcher and reports a failure through the shared
 * error state.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.desktop.external.ExternalPlayerLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Launch an external player the user approved (after the consent dialog). */
internal suspend fun launchReadyExternal(
    externalPlayers: ExternalPlayerLauncher?, ready: ExternalPlayerLauncher.OfferResult.Ready,
    dontAsk: Boolean, texts: Texts, externalError: MutableState<String?>,
) {
    // With a null launcher the chain yields null, so no error is shown.
    withContext(Dispatchers.IO) { externalPlayers?.launch(ready, dontAsk) }
        ?.onFailure { externalError.value = texts.extStartFailed }
}
