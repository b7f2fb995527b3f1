package com.elredex.core.datastore

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * A small string map kept in one JSON file. Every edit rewrites the whole file (through a temp
 * file and a move) and publishes the new map on [data], so readers see each change.
 */
class KeyValueStore(private val file: File) {
    private val serializer = MapSerializer(String.serializer(), String.serializer())
    private val state = MutableStateFlow(load())

    /** The current contents; emits again after every edit. */
    val data: StateFlow<Map<String, String>> = state.asStateFlow()

    operator fun get(key: String): String? = state.value[key]

    /** Applies [block] to a copy of the map and writes the result; null values remove keys. */
    @Synchronized
    fun edit(block: MutableMap<String, String>.() -> Unit) {
        val next = state.value.toMutableMap().apply(block).toMap()
        if (next == state.value) return
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(Json.encodeToString(serializer, next))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        state.value = next
    }

    private fun load(): Map<String, String> =
        if (file.isFile) Json.decodeFromString(serializer, file.readText()) else emptyMap()
}
