package com.elredex.core.common.diag

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Writes the diagnostics report as text or JSON; every title, key, value and item goes through sanitize. */
object DiagnosticsFormatter {
    private val json = Json { prettyPrint = true }

    fun toText(title: String, sections: List<DiagnosticsSection>, sanitize: (String) -> String): String =
        buildString {
            appendLine(sanitize(title))
            for (section in sections) {
                appendLine()
                appendLine("== ${sanitize(section.title)} ==")
                for ((k, v) in section.entries) appendLine("${sanitize(k)}: ${sanitize(v)}")
                for (item in section.items) appendLine("- ${sanitize(item)}")
            }
        }

    fun toJson(title: String, sections: List<DiagnosticsSection>, sanitize: (String) -> String): String =
        json.encodeToString(
            buildJsonObject {
                put("title", sanitize(title))
                putJsonArray("sections") {
                    for (section in sections) {
                        add(
                            buildJsonObject {
                                put("title", sanitize(section.title))
                                putJsonObject("entries") {
                                    for ((k, v) in section.entries) put(sanitize(k), JsonPrimitive(sanitize(v)))
                                }
                                putJsonArray("items") { section.items.forEach { add(sanitize(it)) } }
                            },
                        )
                    }
                }
            },
        )
}
