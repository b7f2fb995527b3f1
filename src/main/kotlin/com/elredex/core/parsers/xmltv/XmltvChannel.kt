package com.elredex.core.parsers.xmltv

/** A `<channel>` of a guide: its id (the playlist's `tvg-id`), names and icon. */
data class XmltvChannel(
    val id: String,
    val displayNames: List<String>,
    val iconUrl: String?,
)
