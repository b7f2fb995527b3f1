package com.elredex.core.parsers.xmltv

/**
 * A `<programme>` of a guide, its times in epoch milliseconds as the guide states them (a source's
 * own EPG offset is the importer's to add).
 */
data class XmltvProgramme(
    val channelId: String,
    val startMs: Long,
    /** Null when the guide gives no `stop`. */
    val endMs: Long?,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val categories: List<String>,
)
