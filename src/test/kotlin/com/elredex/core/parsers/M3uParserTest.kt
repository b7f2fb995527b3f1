/*
 * Feeds playlist text to M3uParser and checks what it reports. The header's guide URLs come back
 * as the return value, and each entry arrives through a callback. Entries carry attributes, player
 * options, a group, a year, season and episode, and a content kind.
 */
package com.elredex.core.parsers

import com.elredex.core.model.ContentKind
import com.elredex.core.parsers.m3u.M3uEntry
import com.elredex.core.parsers.m3u.M3uParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class M3uParserTest {
    /**
     * Collects entries in order through the parse callback and pairs them with the guide URLs from
     * the returned header.
     */
    private fun parse(text: String): Pair<List<String>, List<M3uEntry>> {
        val entries = mutableListOf<M3uEntry>()
        val header = M3uParser().parse(text.reader()) { entries += it }
        return header.epgUrls to entries
    }

    @Test
    fun `attributes, header guide urls, options and groups are read`() {
        // The text starts with a byte order mark and uses CRLF endings for the first entry and LF
        // after it, so both kinds of line ending are read.
        val (epg, entries) = parse(
            "\uFEFF#EXTM3U url-tvg=\"http://a/epg.xml,http://b/epg.xml.gz\"\r\n" +
                "#EXTINF:-1 tvg-id=\"das.de\" tvg-name=\"Das Erste\" tvg-logo=\"http://l/1.png\" tvg-chno=\"1\" " +
                "group-title=\"News, DE\" catchup=\"default\" catchup-days=\"7\",Das Erste HD, live\r\n" +
                "#EXTVLCOPT:http-user-agent=VLC/3.0\r\n#EXTVLCOPT:http-referrer=http://r/\r\n" +
                "http://s/live/1.ts\r\n" +
                "#EXTINF:-1,Zweites\n#EXTGRP:Sport\nhttp://s/live/2.m3u8\n",
        )
        assertEquals(listOf("http://a/epg.xml", "http://b/epg.xml.gz"), epg)
        val first = entries[0]
        // The title is everything after the comma that ends the attribute list, so later commas
        // stay in it. A comma inside a quoted attribute, such as the group, does not split it.
        assertEquals("Das Erste HD, live", first.title)
        assertEquals(listOf("das.de", "Das Erste", "http://l/1.png", "News, DE", "default"),
            listOf(first.tvgId, first.tvgName, first.logoUrl, first.groupTitle, first.catchup))
        assertEquals(listOf(1, 7), listOf(first.number, first.catchupDays))
        // Option lines before a URL attach to that entry only, so the next entry gets no user
        // agent. Its #EXTGRP line sets its group.
        assertEquals("VLC/3.0" to "http://r/", first.userAgent to first.referrer)
        assertEquals(ContentKind.LIVE, first.kind)
        assertEquals("Sport", entries[1].groupTitle)
        assertEquals(null, entries[1].userAgent)
    }

    @Test
    fun `odd lines are skipped and entries are classified by url and title`() {
        // Blank lines and plain comments are skipped. An #EXTINF followed by another #EXTINF
        // instead of a URL is dropped. A bare URL becomes an entry titled with the URL, and a
        // trailing #EXTINF without a URL yields nothing.
        val (_, entries) = parse(
            "#EXTM3U\n\n#EXTINF:-1 group-title=\"Filme\",C0re Testfilm (2026)\nhttp://127.0.0.1:1/testfilm.mkv\n" +
                "#EXTINF:-1,Lost entry without url\n#EXTINF:0,Show - S02E05\n# a comment\nhttp://s/x.ts\n" +
                "http://bare/url.ts\n#EXTINF:-1\n",
        )
        assertEquals(listOf("C0re Testfilm", "Show - S02E05", "http://bare/url.ts"), entries.map { it.title })
        assertEquals(listOf(ContentKind.MOVIE, ContentKind.SERIES, ContentKind.LIVE), entries.map { it.kind })
        // The year in parentheses leaves the title and goes to year. S02E05 gives season 2 and
        // episode 5, with the text before the dash as the series title.
        assertEquals(2026, entries[0].year)
        assertEquals(Triple("Show", 2, 5), Triple(entries[1].seriesTitle, entries[1].season, entries[1].episode))
    }
}
