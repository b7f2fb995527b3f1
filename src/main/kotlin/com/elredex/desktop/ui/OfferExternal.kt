/*
 * Asks the launcher for an offer on the request's URL with these headers.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.external.ExternalPlayerLauncher

internal fun offerExternal(launcher: ExternalPlayerLauncher, request: PlaybackRequest, headers: Map<String, String>): ExternalPlayerLauncher.OfferResult =
    launcher.offer(request.url, headers)
