/*
 * Hands an offer result, which must be Ready, to the launcher.
 */
package com.elredex.desktop.ui

import com.elredex.desktop.external.ExternalPlayerLauncher

internal fun launchOffer(launcher: ExternalPlayerLauncher, r: ExternalPlayerLauncher.OfferResult): Result<Unit> =
    launcher.launch(r as ExternalPlayerLauncher.OfferResult.Ready)
