/*
 * Value type holding a failure category, diagnosis text and external-offer flag.
 */
package com.elredex.desktop.playback

data class FallbackOffer(
    val category: FailureCategory,
    val diagnosis: String,
    val offerExternal: Boolean,
)
