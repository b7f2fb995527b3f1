/*
 * Runs XmltvParser over an inline guide document and checks the channels and programmes passed to
 * its two callbacks. It then checks the time parser on its own and SportEventClassifier on the
 * parsed programmes.
 */
package com.elredex.core.parsers

import com.elredex.core.parsers.xmltv.SportEventClassifier
import com.elredex.core.parsers.xmltv.XmltvChannel
import com.elredex.core.parsers.xmltv.XmltvParser
import com.elredex.core.parsers.xmltv.XmltvProgramme
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class XmltvParserTest {
    @Test
    fun `channels and programmes are read with offset times, broken programmes skipped`() {
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE tv SYSTEM "xmltv.dtd">
            <tv generator-info-name="t">
              <channel id="das.de"><display-name lang="de">Das Erste</display-name><display-name>ARD</display-name>
                <icon src="http://l/ard.png"/></channel>
              <programme start="20260131203000 +0100" stop="20260131211500 +0100" channel="das.de">
                <title lang="de">Tagesschau</title><title lang="en">News</title>
                <sub-title>Ausgabe</sub-title><desc>Nachrichten &amp; Wetter</desc><category>News</category>
                <credits><actor>X</actor></credits>
              </programme>
              <programme start="20260131211500" channel="das.de"><title>Bayern vs Dortmund</title></programme>
              <programme start="garbage" channel="das.de"><title>skipped</title></programme>
              <programme start="20260131211500 +0000"><title>no channel</title></programme>
            </tv>"""
        val channels = mutableListOf<XmltvChannel>()
        val programmes = mutableListOf<XmltvProgramme>()
        // Channels and programmes arrive through separate callbacks, in document order.
        XmltvParser().parse(xml.byteInputStream(), { channels += it }, { programmes += it })

        assertEquals(listOf(XmltvChannel("das.de", listOf("Das Erste", "ARD"), "http://l/ard.png")), channels)
        // Only two of the four programmes survive: one with an unreadable start and one without a
        // channel are skipped.
        assertEquals(2, programmes.size)
        val news = programmes[0]
        // Times carry an offset, so 20:30 at +0100 becomes 19:30 UTC. Only the first title is
        // kept, the &amp; entity is decoded and credits are ignored.
        assertEquals(Instant.parse("2026-01-31T19:30:00Z").toEpochMilli(), news.startMs)
        assertEquals(Instant.parse("2026-01-31T20:15:00Z").toEpochMilli(), news.endMs)
        assertEquals(listOf("Tagesschau", "Ausgabe", "Nachrichten & Wetter"), listOf(news.title, news.subtitle, news.description))
        assertEquals(Instant.parse("2026-01-31T21:15:00Z").toEpochMilli(), programmes[1].startMs)
        // A start without an offset is read as UTC, and a missing stop gives a null end.
        assertEquals(null, programmes[1].endMs)
        // The offset may also contain a colon: 22:45 at +01:30, minus 1 h 30 min, is 21:15 UTC.
        assertEquals(Instant.parse("2026-01-31T21:15:00Z").toEpochMilli(), XmltvParser.parseTime("20260131224500 +01:30"))

        val sport = SportEventClassifier()
        // A title of the form team vs team counts as sport, as does a category naming sports. A
        // plain news programme does not.
        assertFalse(sport.isSportEvent(news))
        assertTrue(sport.isSportEvent(programmes[1]))
        assertTrue(sport.isSportEvent(news.copy(categories = listOf("Sports event"))))
    }
}
