package com.elredex.core.network.stremio

/** A playable http(s) stream an add-on offers, with the headers its `behaviorHints` ask for. */
data class StremioStream(
    val url: String,
    /** The add-on's label for it (quality, source). */
    val title: String?,
    val userAgent: String?,
    val referrer: String?,
)
