/*
 * Reads an M3U playlist line by line and keeps the pending entry's state in locals: the attributes
 * and title of the last #EXTINF, plus any #EXTGRP group and #EXTVLCOPT agent and referrer. A non-#
 * line is taken as the URL; it is turned into an M3uEntry and the pending state is reset. entry()
 * sorts each entry into series, movie or live, and pulls the year and episode numbers from the
 * title. parseAttributes reads the key=value pairs for both the #EXTM3U header and #EXTINF lines.
 */
package com.elredex.core.parsers.m3u

import com.elredex.core.model.ContentKind
import java.io.BufferedReader
import java.io.Reader

/**
 * Reads M3U/M3U8 playlists line by line and hands each entry on as soon as its URL line is read,
 * so an importer can write large playlists into the database without holding them in memory.
 * Blank lines, unknown `#` directives and an entry's missing URL are skipped.
 */
class M3uParser {
    /** Parses [reader] (not closed here), calls [onEntry] per entry and returns the header. */
    fun parse(reader: Reader, onEntry: (M3uEntry) -> Unit): M3uHeader {
        val lines = if (reader is BufferedReader) reader else BufferedReader(reader)
        var epgUrls = emptyList<String>()
        // Null once its URL line has been read; group, userAgent and referrer belong to the same
        // pending entry and are reset together with it.
        var info: Pair<Map<String, String>, String>? = null
        var group: String? = null
        var userAgent: String? = null
        var referrer: String? = null
        while (true) {
            val line = lines.readLine()?.trim()?.removePrefix("\uFEFF") ?: break
            when {
                line.isEmpty() -> Unit
                // A later #EXTM3U line replaces the guide URLs of an earlier one.
                line.startsWith("#EXTM3U") -> epgUrls = header(parseAttributes(line.removePrefix("#EXTM3U")).first)
                line.startsWith("#EXTINF:") -> {
                    // A new #EXTINF drops an earlier one that never got its URL line.
                    info = parseAttributes(line.removePrefix("#EXTINF:").dropWhile { it != ' ' && it != ',' })
                    // Options read before this #EXTINF are dropped, so only #EXTGRP and #EXTVLCOPT
                    // lines between it and its URL count.
                    group = null; userAgent = null; referrer = null
                }
                line.startsWith("#EXTGRP:") -> group = line.removePrefix("#EXTGRP:").trim().ifEmpty { null }
                line.startsWith("#EXTVLCOPT:") -> {
                    // A line without '=' gives a null value, so "#EXTVLCOPT:http-user-agent"
                    // clears userAgent.
                    val (key, value) = line.removePrefix("#EXTVLCOPT:").split('=', limit = 2).let { it[0] to it.getOrNull(1) }
                    when (key.trim().lowercase()) {
                        "http-user-agent" -> userAgent = value?.trim()
                        "http-referrer", "http-referer" -> referrer = value?.trim()
                    }
                }
                // Must stay after the known prefixes, since it matches them too.
                line.startsWith("#") -> Unit
                else -> {
                    // A URL with no #EXTINF before it uses itself as the title with no attributes;
                    // an #EXTINF with a blank title also falls back to the URL.
                    val (attrs, title) = info ?: (emptyMap<String, String>() to line)
                    onEntry(entry(attrs, title.ifBlank { line }, line, group, userAgent, referrer))
                    info = null; group = null; userAgent = null; referrer = null
                }
            }
        }
        return M3uHeader(epgUrls)
    }

    /**
     * Example: url-tvg="a.xml, b.xml" and x-tvg-url="b.xml" give [a.xml, b.xml].
     */
    private fun header(attrs: Map<String, String>): List<String> =
        listOfNotNull(attrs["url-tvg"], attrs["x-tvg-url"])
            .flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    private fun entry(
        attrs: Map<String, String>, title: String, url: String,
        group: String?, userAgent: String?, referrer: String?,
    ): M3uEntry {
        // The leading \b means "Show S01E02" matches but "ABS01E02" does not.
        val mark = EPISODE.find(title)
        // Query and fragment are cut so "film.mkv?token=1" still ends in mkv; lower-casing lets
        // "/Movie/" and ".MKV" match.
        val path = url.substringBefore('?').substringBefore('#').lowercase()
        val kind = when {
            // SERIES is tested first, so an S01E02 title wins even under /movie/ or with an .mp4
            // URL.
            mark != null || "/series/" in path -> ContentKind.SERIES
            "/movie/" in path || path.substringAfterLast('/').substringAfterLast('.', "") in VOD_EXTENSIONS -> ContentKind.MOVIE
            else -> ContentKind.LIVE
        }
        return M3uEntry(
            // A movie's "(2024)" goes into [M3uEntry.year], so lookups by title and year (Trakt) match.
            title = if (kind == ContentKind.MOVIE) title.replace(YEAR, "").trim() else title,
            url = url,
            tvgId = attrs["tvg-id"],
            tvgName = attrs["tvg-name"],
            logoUrl = attrs["tvg-logo"],
            groupTitle = attrs["group-title"] ?: group,
            number = (attrs["tvg-chno"] ?: attrs["channel-number"])?.toIntOrNull(),
            catchup = attrs["catchup"] ?: attrs["catchup-type"],
            catchupDays = (attrs["catchup-days"] ?: attrs["tvg-rec"])?.toIntOrNull(),
            catchupSource = attrs["catchup-source"],
            userAgent = userAgent ?: attrs["user-agent"] ?: attrs["http-user-agent"],
            referrer = referrer ?: attrs["referrer"] ?: attrs["http-referrer"],
            kind = kind,
            year = YEAR.find(title)?.groupValues?.get(1)?.toInt(),
            seriesTitle = mark?.let { title.substring(0, it.range.first).trim(' ', '-', '|', ':').ifEmpty { null } },
            season = mark?.groupValues?.get(1)?.toInt(),
            episode = mark?.groupValues?.get(2)?.toInt(),
        )
    }

    /**
     * Splits `key="value" key2=value2,Title` into the attributes (keys lower-cased, blank values
     * left out) and the title after the first comma outside quotes.
     */
    private fun parseAttributes(text: String): Pair<Map<String, String>, String> {
        // Insertion order is kept; a repeated key keeps its first position but takes the last
        // value.
        val attrs = LinkedHashMap<String, String>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Only a comma between attributes ends them; a comma inside a quoted value is
                // passed over by the quote branch.
                c == ',' -> return attrs to text.substring(i + 1).trim()
                c.isWhitespace() -> i++
                else -> {
                    val eq = text.indexOf('=', i)
                    val stop = text.indexOfAny(charArrayOf(' ', ','), i).let { if (it < 0) text.length else it }
                    // A token with no '=' before its next space or comma, such as a bare word, is
                    // skipped whole.
                    if (eq < 0 || eq > stop) { i = stop; continue }
                    val key = text.substring(i, eq).trim().lowercase()
                    val value: String
                    if (text.getOrNull(eq + 1) == '"') {
                        // An unclosed quote runs to the end of the line, so no title follows and
                        // an empty title is returned.
                        val close = text.indexOf('"', eq + 2).let { if (it < 0) text.length else it }
                        value = text.substring(eq + 2, close)
                        i = close + 1
                    } else {
                        // Unquoted values end at the next space or comma, so a value with spaces
                        // needs quotes.
                        val end = text.indexOfAny(charArrayOf(' ', ','), eq + 1).let { if (it < 0) text.length else it }
                        value = text.substring(eq + 1, end)
                        i = end
                    }
                    if (value.isNotBlank()) attrs[key] = value.trim()
                }
            }
        }
        // No comma was found; parse turns the empty title into the URL through ifBlank.
        return attrs to ""
    }

    private companion object {
        val VOD_EXTENSIONS = setOf("mkv", "mp4", "m4v", "avi", "mov", "wmv", "webm", "mpg", "mpeg", "flv", "divx")
        /**
         * Up to three season digits and four episode digits, case-insensitive, with optional
         * space: "s1 e12" matches.
         */
        val EPISODE = Regex("""(?i)\bS(\d{1,3})\s*E(\d{1,4})\b""")
        /**
         * Only a bracketed four-digit number counts, for example "(1999)"; the first match is
         * used.
         */
        val YEAR = Regex("""\((\d{4})\)""")
    }
}
