package com.elredex.core.model

/**
 * A user-agent setting holds one user agent or an ordered fallback chain of them, one per line:
 * when the server rejects the first with one of [PLAYBACK_RETRY_CODES], the next is tried.
 */
object UserAgents {
    /** HTTP codes after which the next user agent of the chain is tried. */
    val PLAYBACK_RETRY_CODES: Set<Int> = setOf(401, 403)

    private const val SEPARATOR = "\n"

    /** The user agents of [raw] in order, blank lines and repeats dropped; empty when none. */
    fun parse(raw: String?): List<String> =
        raw.orEmpty().split(SEPARATOR).mapNotNull(::sanitize).distinct()

    /** The raw form of [list] that [parse] reads back. */
    fun format(list: List<String>): String = list.mapNotNull(::sanitize).distinct().joinToString(SEPARATOR)

    /** The first user agent of [raw], or null when there is none. */
    fun first(raw: String?): String? = parse(raw).firstOrNull()

    /** [value] without control characters and outer blanks; null when nothing is left. */
    fun sanitize(value: String): String? =
        value.filterNot { it.isISOControl() }.trim().takeIf { it.isNotEmpty() }
}
