package com.elredex.desktop.ui.player

import com.elredex.desktop.mpv.MpvPlayer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The chapters of the current item from mpv's `chapter-list` (`[{"title":…,"time":…}]`). An
 * untitled chapter is named by its number; unreadable input gives no chapters. A chapter never
 * starts before 0 (mpv may report the first at a small negative time, and a negative absolute
 * seek would count from the end).
 */
internal fun readChapters(player: MpvPlayer): List<ChapterInfo> {
    val list = runCatching { Json.parseToJsonElement(player.getProperty("chapter-list").orEmpty()) as? JsonArray }
        .getOrNull() ?: return emptyList()
    return list.mapIndexedNotNull { i, el ->
        val o = el as? JsonObject ?: return@mapIndexedNotNull null
        val time = o["time"]?.jsonPrimitive?.doubleOrNull ?: return@mapIndexedNotNull null
        ChapterInfo(o["title"]?.jsonPrimitive?.contentOrNull?.ifBlank { null } ?: "${i + 1}", time.coerceAtLeast(0.0))
    }
}
