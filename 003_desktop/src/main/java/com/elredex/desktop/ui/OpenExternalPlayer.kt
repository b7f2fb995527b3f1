/*
 * Asks an external player launcher for an offer for a playback request, then reports an error,
 * parks the offer for user confirmation, or launches it. Results reach the UI only through the two
 * MutableState values, and a successful launch leaves both unchanged.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.core.model.UserAgents
import com.elredex.desktop.external.ExternalPlayerLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun openExternalPlayer(
    texts: Texts,
    request: PlaybackRequest,
    launcher: ExternalPlayerLauncher,
    consent: MutableState<ExternalPlayerLauncher.OfferResult.Ready?>,
    externalError: MutableState<String?>,
) {
    val headers =
        buildMap {
            // A null from UserAgents.first or a null referrer simply leaves that header out, so
            // the map may be empty.
            UserAgents.first(request.userAgent)?.let { put("User-Agent", it) }
            request.referrer?.let { put("Referer", it) }
        }
    val offer =
        withContext(Dispatchers.IO) {
            launcher.offer(request.url, headers)
        }
    when (offer) {
        ExternalPlayerLauncher.OfferResult.NoPlayer -> {
            externalError.value = texts.extNone
            return
        }
        ExternalPlayerLauncher.OfferResult.InvalidUrl -> {
            externalError.value = texts.extStartFailed
            return
        }
        is ExternalPlayerLauncher.OfferResult.Ready ->
            if (offer.needsConsent) {
                // The user has to confirm before the external player is started.
                consent.value = offer
                return
            }
    }
    val startResult =
        withContext(Dispatchers.IO) {
            // runCatching turns any exception from launch into a failure result, so a crashing
            // launcher shows extStartFailed instead of propagating.
            runCatching { launcher.launch(offer) }
        }
    if (startResult.isFailure) {
        externalError.value = texts.extStartFailed
    }
}
