/*
 * Outcomes a playback policy returns: delegate, retry with an hwdec value and step counters, or
 * give up with a FallbackOffer.
 */
package com.elredex.desktop.playback

sealed interface PolicyDecision {
    data object Delegate : PolicyDecision
    data class Retry(
        val hwdec: String,
        /** Set to fall back to software rendering. */
        val switchToSoftwareRender: Boolean,
        val step: Int,
        val max: Int,
    ) : PolicyDecision
    data class GiveUp(val offer: FallbackOffer) : PolicyDecision
}
