/*
 * get and plural map an integer id to a resource name through the names map. They then search the
 * qualifier folders in order for its text, and finally unescape and format the result. Each
 * folder's strings.xml is read from the classpath on first use and kept in tables. A folder whose
 * file is absent is cached as an empty table.
 */
package com.elredex.desktop.app

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Desktop reader for Android `strings.xml` resources.
 *
 * Maps a resource id to its resource name and the name to its text, falling back from the
 * locale-specific `values-de` folder to the default `values` folder, and applies the Android
 * escape rules for `\'`, `\"` and `\n`. Tables are loaded lazily per folder and cached.
 */
class AndroidStrings(
    private val names: Map<Int, String>,
    private val resourceDir: String,
    locale: Locale = Locale.getDefault(),
) {
    /**
     * Only German gets a language-specific folder; every other language reads values alone. The
     * first folder holding the entry wins.
     */
    private val qualifiers: List<String> =
        if (locale.language == "de") listOf("values-de", "values") else listOf("values")
    private val tables = ConcurrentHashMap<String, Table>()

    fun get(id: Int, vararg args: Any): String {
        // An unmapped id yields a marker instead of throwing: id 42 gives "#42".
        val name = names[id] ?: return "#$id"
        return format(lookup(name, quantity = null), args)
    }

    fun plural(id: Int, quantity: Int, vararg args: Any): String {
        val name = names[id] ?: return "#$id"
        return format(lookup(name, quantity), args)
    }

    /**
     * Removes the "string/" or "plurals/" prefix so the name matches the XML name attribute. If no
     * folder holds the entry, the name itself is returned.
     */
    private fun lookup(name: String, quantity: Int?): String {
        for (qualifier in qualifiers) {
            val table = tables.getOrPut(qualifier) { load(qualifier) }
            val value =
                if (quantity == null) {
                    table.strings[name.removePrefix("string/")]
                } else {
                    table.plurals[name.removePrefix("plurals/")]
                        ?.let { it[if (quantity == 1) "one" else "other"] ?: it["other"] }
                }
            if (value != null) return value
        }
        return name
    }

    private fun format(text: String, args: Array<out Any>): String {
        // Unescaping runs before formatting, so an escaped \n turns into a real newline. Without
        // args, formatting is skipped, so a literal % stays as it is. When String.format throws,
        // the unescaped text is returned instead.
        val cleaned = text.replace("\\'", "'").replace("\\\"", "\"").replace("\\n", "\n")
        return if (args.isEmpty()) cleaned else runCatching { String.format(cleaned, *args) }.getOrDefault(cleaned)
    }

    private class Table(val strings: Map<String, String>, val plurals: Map<String, Map<String, String>>)

    private fun load(qualifier: String): Table {
        val stream =
            javaClass.classLoader.getResourceAsStream("$resourceDir/$qualifier/strings.xml")
                ?: return Table(emptyMap(), emptyMap())
        val doc = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val strings =
            doc.getElementsByTagName("string").let { nodes ->
                (0 until nodes.length).associate { i ->
                    val el = nodes.item(i) as Element
                    // associate keeps the last entry when a name repeats within one file.
                    el.getAttribute("name") to el.textContent
                }
            }
        val plurals =
            doc.getElementsByTagName("plurals").let { nodes ->
                (0 until nodes.length).associate { i ->
                    val el = nodes.item(i) as Element
                    val items =
                        el.getElementsByTagName("item").let { items ->
                            (0 until items.length).associate { j ->
                                val item = items.item(j) as Element
                                item.getAttribute("quantity") to item.textContent
                            }
                        }
                    el.getAttribute("name") to items
                }
            }
        return Table(strings, plurals)
    }
}
