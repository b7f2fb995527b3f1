package com.elredex.core.parsers.xmltv

import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader

/**
 * Streams an XMLTV guide with StAX: each `<channel>` and `<programme>` is handed on as soon as its
 * end tag is read, so large guides never sit in memory. No DTD or external entity is loaded.
 * A programme without a channel, title or readable start is skipped.
 */
class XmltvParser {
    /** Parses [input] (not closed here), calling [onChannel] and [onProgramme] in document order. */
    fun parse(input: InputStream, onChannel: (XmltvChannel) -> Unit, onProgramme: (XmltvProgramme) -> Unit) {
        val factory = XMLInputFactory.newInstance().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        }
        val xml = factory.createXMLStreamReader(input)
        try {
            while (xml.hasNext()) {
                if (xml.next() != XMLStreamConstants.START_ELEMENT) continue
                when (xml.localName) {
                    "channel" -> channel(xml)?.let(onChannel)
                    "programme" -> programme(xml)?.let(onProgramme)
                }
            }
        } finally {
            xml.close()
        }
    }

    private fun channel(xml: XMLStreamReader): XmltvChannel? {
        val id = xml.getAttributeValue(null, "id")?.trim()
        val names = mutableListOf<String>()
        var icon: String? = null
        children(xml) { name ->
            when (name) {
                "display-name" -> xml.elementText.trim().takeIf { it.isNotEmpty() }?.let(names::add)
                "icon" -> { icon = icon ?: xml.getAttributeValue(null, "src"); skip(xml) }
                else -> skip(xml)
            }
        }
        return if (id.isNullOrEmpty()) null else XmltvChannel(id, names, icon)
    }

    private fun programme(xml: XMLStreamReader): XmltvProgramme? {
        val channel = xml.getAttributeValue(null, "channel")?.trim()
        val start = parseTime(xml.getAttributeValue(null, "start"))
        val stop = parseTime(xml.getAttributeValue(null, "stop"))
        var title: String? = null
        var subtitle: String? = null
        var desc: String? = null
        val categories = mutableListOf<String>()
        children(xml) { name ->
            // A guide may repeat title/desc in several languages; the first one is kept.
            when (name) {
                "title" -> xml.elementText.trim().let { if (title == null && it.isNotEmpty()) title = it }
                "sub-title" -> xml.elementText.trim().let { if (subtitle == null && it.isNotEmpty()) subtitle = it }
                "desc" -> xml.elementText.trim().let { if (desc == null && it.isNotEmpty()) desc = it }
                "category" -> xml.elementText.trim().takeIf { it.isNotEmpty() }?.let(categories::add)
                else -> skip(xml)
            }
        }
        if (channel.isNullOrEmpty() || start == null || title == null) return null
        return XmltvProgramme(channel, start, stop, title!!, subtitle, desc, categories)
    }

    /** Calls [onChild] at each direct child's start tag until the current element ends. */
    private inline fun children(xml: XMLStreamReader, onChild: (String) -> Unit) {
        while (xml.hasNext()) {
            when (xml.next()) {
                XMLStreamConstants.START_ELEMENT -> onChild(xml.localName)
                XMLStreamConstants.END_ELEMENT -> return
            }
        }
    }

    /** Skips the current element with all its children. */
    private fun skip(xml: XMLStreamReader) {
        var depth = 1
        while (depth > 0 && xml.hasNext()) {
            when (xml.next()) {
                XMLStreamConstants.START_ELEMENT -> depth++
                XMLStreamConstants.END_ELEMENT -> depth--
            }
        }
    }

    companion object {
        private val TIME = Regex("""^(\d{4})(\d{2})?(\d{2})?(\d{2})?(\d{2})?(\d{2})?\s*([+-]\d{2}:?\d{2}|Z|UTC|GMT)?""")

        /**
         * Epoch ms of an XMLTV time `YYYYMMDDhhmmss ±hhmm`; the later digits may be missing,
         * and a time without an offset is UTC as the format says. Null when unreadable.
         */
        fun parseTime(value: String?): Long? {
            val m = TIME.find(value?.trim() ?: return null) ?: return null
            val g = m.groupValues
            fun part(i: Int, default: Int) = g[i].ifEmpty { null }?.toInt() ?: default
            val offset = g[7].let { zone ->
                if (zone.isEmpty() || zone[0].isLetter()) ZoneOffset.UTC
                else ZoneOffset.of(if (':' in zone) zone else zone.substring(0, 3) + ":" + zone.substring(3))
            }
            return runCatching {
                LocalDateTime.of(part(1, 1970), part(2, 1), part(3, 1), part(4, 0), part(5, 0), part(6, 0))
                    .toInstant(offset).toEpochMilli()
            }.getOrNull()
        }
    }
}
