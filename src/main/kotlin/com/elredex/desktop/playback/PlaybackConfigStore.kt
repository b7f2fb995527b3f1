/*
 * Keeps a bounded map from SHA-256 hashes of URLs to hwdec strings. The map is loaded from a
 * key=value file at construction and rewritten whole after each put. It is access-ordered, so get
 * and put both refresh an entry, and trim drops the least recently used entries beyond maxEntries;
 * even reads reorder the map, hence every public method is synchronized.
 */
package com.elredex.desktop.playback

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class PlaybackConfigStore(
    private val file: File,
    private val maxEntries: Int = MAX_ENTRIES,
) {
    private val entries = LinkedHashMap<String, String>(16, 0.75f, true)

    init {
        runCatching {
            if (file.isFile) {
                file.readLines(Charsets.UTF_8).forEach { line ->
                    val sep = line.indexOf('=')
                    // Splits on the first '=', so values may contain '='; a line like "abc=" has
                    // sep 3, equal to length - 1, and is dropped, as is any line starting with
                    // '='.
                    if (sep > 0 && sep < line.length - 1) {
                        entries[line.substring(0, sep)] = line.substring(sep + 1)
                    }
                }
                trim()
            }
        }
    }

    @Synchronized
    fun get(url: String): String? = entries[hash(url)]

    @Synchronized
    fun put(url: String, hwdec: String) {
        if (!hwdec.isNotBlank()) return
        // Refuse values that could inject lines on persist().
        if (hwdec.any { it == '\n' || it == '\r' }) return
        entries[hash(url)] = hwdec
        trim()
        persist()
    }

    @Synchronized
    fun size(): Int = entries.size

    private fun trim() {
        while (entries.size > maxEntries) {
            // In an access-ordered map the first key is the least recently used one.
            val eldest = entries.keys.first()
            entries.remove(eldest)
        }
    }

    private fun persist() {
        runCatching {
            file.parentFile?.mkdirs()
            // The body is written to a sibling .tmp file and then moved over the target, so the
            // target is replaced in one move instead of being written in place.
            val tmp = File(file.path + ".tmp")
            val body = entries.entries.joinToString("\n") { "${it.key}=${it.value}" }
            tmp.writeText(body, Charsets.UTF_8)
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // IO failure is non-fatal: in-memory map still serves within the session.
    }

    companion object {
        const val MAX_ENTRIES = 500

        fun hash(url: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(url.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}
