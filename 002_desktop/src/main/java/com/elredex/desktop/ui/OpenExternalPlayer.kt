package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.desktop.external.ExternalPlayerLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offers the request to an external player with its User-Agent and Referer headers.
 * Asks for consent when the launcher requires it; otherwise starts the player and
 * reports a failure through [externalError].
 */
internal suspend fun openExternalPlayer(
    texts: Texts,
    request: PlaybackRequest,
    launcher: ExternalPlayerLauncher,
    consent: MutableState<ExternalPlayerLauncher.OfferResult.Ready?>,
    externalError: MutableState<String?>,
) {
    // Headers with a null value are left out, so the map may be empty.
    val headers = buildMap {
        request.userAgent?.let { put("User-Agent", it) }
        request.referrer?.let { put("Referer", it) }
    }
    when (val offer = withContext(Dispatchers.IO) { offerExternal(launcher, request, headers) }) {
        is ExternalPlayerLauncher.OfferResult.Ready -> {
            // When consent is needed, the offer is only stored here and the player is not started.
            if (offer.needsConsent) consent.value = offer
            else {
                // A thrown launch exception is the only failure reported here; the result value is
                // ignored.
                val started = withContext(Dispatchers.IO) { runCatching { launchExternal(launcher, offer) } }
                if (started.exceptionOrNull() != null) externalError.value = texts.extStartFailed
            }
        }
        ExternalPlayerLauncher.OfferResult.NoPlayer -> externalError.value = texts.extNone
        // An invalid URL shows the same text as a failed start.
        ExternalPlayerLauncher.OfferResult.InvalidUrl -> externalError.value = texts.extStartFailed
    }
}
