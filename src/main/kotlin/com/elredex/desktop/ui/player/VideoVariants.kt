/*
 * Turns an mpv track-list JSON array into selectable video variants. Only objects of type video
 * with a numeric id are kept, each is labelled from resolution, bitrate and codec, and the result
 * is ordered by height, highest first.
 */
package com.elredex.desktop.ui.player

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parst die Video-Spuren aus einer mpv-`track-list` (JSON), absteigend
 * nach Hoehe sortiert.
 */
object VideoVariants {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun parse(text: String?): List<VideoVariant> {
        if (text.isNullOrBlank()) return emptyList()
        // A parse failure and a top-level value that is not an array both yield an empty list
        // instead of an error.
        val array = runCatching { json.parseToJsonElement(text) as? JsonArray }.getOrNull() ?: return emptyList()

        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            if (obj.str("type") != "video") return@mapNotNull null
            val id = obj.str("id")?.toIntOrNull() ?: return@mapNotNull null
            val height = obj.str("demux-h")?.toIntOrNull() ?: 0
            val width = obj.str("demux-w")?.toIntOrNull() ?: 0
            val bps = (obj.str("hls-bitrate") ?: obj.str("demux-bitrate"))?.toLongOrNull()
            val resolution = when {
                height > 0 -> "${height}p"
                width > 0 -> "${width}px"
                else -> obj.str("title") ?: "#$id"
            }
            // A missing or zero bitrate is left out of the label; 8000000 bps becomes "8.0
            // Mbit/s".
            val bitrate = bps?.takeIf { it > 0 }?.let { "%.1f Mbit/s".format(Locale.ROOT, it / 1_000_000.0) }
            val codec = obj.str("codec")
            VideoVariant(
                id = id,
                label = listOfNotNull(resolution, bitrate, codec).joinToString(" · "),
                selected = obj.str("selected") == "true",
                height = height,
            )
        }.sortedByDescending { it.height }
    }

    /**
     * Reads any primitive as text, so numbers and booleans compare as strings and a JSON null
     * gives "null", which fails the id parse.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content
}
