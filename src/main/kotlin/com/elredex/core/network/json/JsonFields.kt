package com.elredex.core.network.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Tolerant readers for server JSON: panels send numbers as strings, "" or null for missing values,
// and objects where lists are expected. Each reader gives null instead of failing.

/** The text of a primitive field; null when absent, JSON null or blank. */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it.content == "null" && !it.isString }?.content?.trim()?.ifEmpty { null }

/** A whole number, also from "12" or 12.0. */
internal fun JsonObject.long(key: String): Long? = str(key)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }

internal fun JsonObject.int(key: String): Int? = long(key)?.toInt()

internal fun JsonObject.double(key: String): Double? = str(key)?.toDoubleOrNull()

/** true, "true" and "1" count as true. */
internal fun JsonObject.bool(key: String): Boolean? = str(key)?.let { it == "1" || it.equals("true", ignoreCase = true) }

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** The objects of an array field, or of an object field's values; empty otherwise. */
internal fun JsonObject.objects(key: String): List<JsonObject> = this[key]?.objects().orEmpty()

/** The objects in this array, or this object's values. */
internal fun JsonElement.objects(): List<JsonObject> = when (this) {
    is JsonArray -> filterIsInstance<JsonObject>()
    is JsonObject -> values.filterIsInstance<JsonObject>()
    else -> emptyList()
}
