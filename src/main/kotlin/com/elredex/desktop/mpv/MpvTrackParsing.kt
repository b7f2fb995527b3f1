/*
 * Turns the JSON text mpv gives for its track list and audio-device list into MpvTrack and
 * AudioDevice values. Both public parsers read the top-level array through array, and read fields
 * through the prim-based helpers. Entries that are not objects or lack required keys are skipped
 * rather than failing the whole list.
 */
package com.elredex.desktop.mpv

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Pure parsers for the JSON mpv returns from the `track-list` and `audio-device-list`
 * properties. Malformed input yields an empty result.
 */
internal object MpvTrackParsing {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * An entry is dropped if it has no integer id or no non-blank type, and absent flags read as
     * false.
     */
    fun parseTrackList(text: String?): List<MpvTrack> = array(text).mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        MpvTrack(
            id = o.int("id") ?: return@mapNotNull null,
            type = o.string("type") ?: return@mapNotNull null,
            lang = o.string("lang"),
            title = o.string("title"),
            codec = o.string("codec"),
            forced = o.bool("forced"),
            default = o.bool("default"),
            selected = o.bool("selected"),
            external = o.bool("external"),
        )
    }

    /** "auto" is always first, added if mpv doesn't report it. */
    fun parseAudioDevices(text: String?): List<AudioDevice> {
        val fromMpv = array(text).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val name = o.string("name") ?: return@mapNotNull null
            // A blank or missing description falls back to the device name.
            AudioDevice(name = name, description = o.string("description").orEmpty().ifBlank { name })
        }
        // A reported auto entry keeps mpv's description and moves to the front, so [a, auto, b]
        // becomes [auto, a, b].
        val auto = fromMpv.firstOrNull { it.name == "auto" } ?: AudioDevice("auto", "auto")
        return listOf(auto) + fromMpv.filterNot { it.name == "auto" }
    }

    /**
     * Parse errors are caught by runCatching, so bad text never throws here.
     */
    private fun array(text: String?): JsonArray =
        runCatching { json.parseToJsonElement(text.orEmpty()) as? JsonArray }.getOrNull()
            ?: JsonArray(emptyList())

    private fun JsonObject.prim(key: String) = this[key] as? JsonPrimitive

    /**
     * Blank strings count as missing, and a JSON null gives null through contentOrNull.
     */
    private fun JsonObject.string(key: String): String? = prim(key)?.contentOrNull?.ifBlank { null }

    private fun JsonObject.int(key: String): Int? = prim(key)?.intOrNull

    /**
     * Non-boolean or absent values read as false.
     */
    private fun JsonObject.bool(key: String): Boolean = prim(key)?.booleanOrNull ?: false
}
