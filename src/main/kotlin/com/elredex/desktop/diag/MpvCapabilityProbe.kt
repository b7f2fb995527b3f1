package com.elredex.desktop.diag

import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.takeString
import com.sun.jna.Pointer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Probes the loaded libmpv build for what it can actually do: which decoders,
 * hardware decoding choices and interops it offers, which demuxers/protocols
 * exist, and which audio outputs are available.
 *
 * Creates a SCRATCH core: configured with a null vo/ao, used only to read
 * properties, then destroyed.
 */
object MpvCapabilityProbe {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    fun probe(lib: LibMpv): MpvCapabilities {
        val api = lib.mpv_client_api_version().toLong()
        // The packed version keeps the major number in the high 16 bits and the minor in the low
        // 16, so 0x00020003 becomes "2.3".
        val apiText = "${api ushr 16}.${api and 0xFFFF}"

        val handle: Pointer = runCatching {
            // This runs before mpv_create. An exception from either call yields the "mpv_create
            // failed" result, and no handle is left to destroy.
            LibMpv.ensureCNumericLocale()
            lib.mpv_create()
        }.getOrNull() ?: return MpvCapabilities(apiText, error = "mpv_create failed")

        return try {
            // Null outputs -> nothing opens a window; property reads still work.
            for ((name, value) in listOf(
                "terminal" to "no", "config" to "no",
                "vo" to "null", "ao" to "null", "idle" to "yes",
            )) lib.mpv_set_option_string(handle, name, value)
            val initRc = lib.mpv_initialize(handle)
            // A negative code is an mpv error and is kept in the message.
            if (initRc < 0) {
                return MpvCapabilities(apiText, error = "mpv_initialize failed ($initRc)")
            }

            // A failed read becomes null, so one bad property never aborts the whole probe.
            fun prop(name: String): String? = runCatching {
                lib.takeString(lib.mpv_get_property_string(handle, name))
            }.getOrNull()

            val mpvVersion = prop("mpv-version")
            val ffmpegVersion = prop("ffmpeg-version")
            val decoders = parseDecoders(prop("decoder-list"))
            val demuxers = parseStringList(prop("demuxer-lavf-list"))
            val protocols = parseStringList(prop("protocol-list"))
            val hwdecChoices = parseStringList(prop("option-info/hwdec/choices"))
            // Fall back to the configured option when the property is missing or blank.
            val hwdecInterop = prop("hwdec-interop")?.takeIf { it.isNotBlank() }
                ?: prop("options/gpu-hwdec-interop")?.takeIf { it.isNotBlank() }
            val hwdecCurrent = prop("hwdec-current")
            val audioDevices = parseAudioDevices(prop("audio-device-list"))

            MpvCapabilities(
                apiText, mpvVersion,
                ffmpegVersion, decoders,
                demuxers, protocols,
                hwdecChoices, hwdecInterop, hwdecCurrent,
                audioDevices,
            )
        } finally {
            // This runs on every exit path, including the early return after a failed initialize.
            // Teardown errors are swallowed so they can't replace the result being returned.
            runCatching { lib.mpv_terminate_destroy(handle) }
        }
    }

    /** Parses a JSON array of strings; null/blank/invalid yields an empty list. */
    internal fun parseStringList(text: String?): List<String> {
        val arr = parseArray(text) ?: return emptyList()
        // JSON null elements and nested objects or arrays are dropped.
        return arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    }

    /** `decoder-list`: `[{codec, driver, description}, …]` -> readable names. */
    internal fun parseDecoders(text: String?): List<String> {
        val arr = parseArray(text) ?: return emptyList()
        return arr.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val codec = (obj["codec"] as? JsonPrimitive)?.contentOrNull
                ?: return@mapNotNull null
            val driver = (obj["driver"] as? JsonPrimitive)?.contentOrNull
            val desc = (obj["description"] as? JsonPrimitive)?.contentOrNull
            buildString {
                append(codec)
                // The driver is omitted when it equals the codec. For example, "h264" with driver
                // "h264" gives "h264", while driver "h264_cuvid" gives "h264 (h264_cuvid)".
                if (driver != null && driver != codec) append(" ($driver)")
                if (!desc.isNullOrBlank()) append(" - ").append(desc)
            }
        }
    }

    /** `audio-device-list`: `[{name, description}, …]` -> readable names. */
    internal fun parseAudioDevices(text: String?): List<String> {
        val arr = parseArray(text) ?: return emptyList()
        return arr.mapNotNull { el ->
            val obj = el as? JsonObject ?: return@mapNotNull null
            val name = (obj["name"] as? JsonPrimitive)?.contentOrNull
                ?: return@mapNotNull null
            val desc = (obj["description"] as? JsonPrimitive)?.contentOrNull
            // A description equal to the name is dropped, so "auto" plus "Autoselect device" gives
            // "auto - Autoselect device".
            if (!desc.isNullOrBlank() && desc != name) "$name - $desc" else name
        }
    }

    /** Returns the parsed JSON array, or null for blank, invalid or non-array input. */
    private fun parseArray(text: String?): JsonArray? {
        if (text.isNullOrBlank()) return null
        // Valid JSON that is not an array also yields null.
        return runCatching { json.parseToJsonElement(text) as? JsonArray }.getOrNull()
    }
}
