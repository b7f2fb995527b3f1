/*
 * Offers the request to an external player off the UI thread, then stores an offer that needs
 * consent, launches a ready one at once, or sets an error text.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.desktop.external.ExternalPlayerLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Offer the current stream to an external player, launching directly unless consent is needed. */
internal suspend fun openExternalPlayer(
    texts: Texts,
    request: PlaybackRequest,
    externalPlayers: ExternalPlayerLauncher,
    consent: MutableState<ExternalPlayerLauncher.OfferResult.Ready?>,
    externalError: MutableState<String?>,
) {
    // Headers appear only for values the request sets, so with neither set the map is empty.
    val headers = buildMap {
        request.userAgent?.let { put("User-Agent", it) }
        request.referrer?.let { put("Referer", it) }
    }
    val r = withContext(Dispatchers.IO) { offerExternal(externalPlayers, request, headers) }
    when (r) {
        is ExternalPlayerLauncher.OfferResult.Ready -> {
            // The launch waits until the user answers the consent prompt.
            if (r.needsConsent) consent.value = r
            else {
                withContext(Dispatchers.IO) { externalPlayers.launch(r) }
                    .onFailure { externalError.value = texts.extStartFailed }
            }
        }
        ExternalPlayerLauncher.OfferResult.NoPlayer -> externalError.value = texts.extNone
        // Invalid URLs reuse the start-failure text.
        ExternalPlayerLauncher.OfferResult.InvalidUrl -> externalError.value = texts.extStartFailed
    }
}
