package com.elredex.core.common.crash

/**
 * Masks credentials in free text such as crash reports, mpv errors and log lines: the user info
 * of URLs, the user and password path parts of Xtream stream URLs, secret query parameters,
 * token headers and bearer tokens. Everything else stays as it is.
 */
object SensitiveDataRedactor {
    private const val MASK = "***"

    private val rules: List<Pair<Regex, String>> = listOf(
        // scheme://user:pass@host → scheme://***@host
        Regex("""(\b[a-zA-Z][a-zA-Z0-9+.-]*://)[^/\s@?#]+@""") to "$1$MASK@",
        // Xtream: http://host/live/user/pass/123.ts
        Regex("""(?i)(://[^/\s]+/(?:live|movie|series|timeshift)/)[^/\s]+/[^/\s]+/""") to "$1$MASK/$MASK/",
        // ?username=…&password=…&api_key=…&X-Plex-Token=…
        Regex(
            """(?i)\b(user(?:name)?|pass(?:word|wd)?|pwd|token|access_token|refresh_token|api_?key|""" +
                """secret|client_secret|auth|x-plex-token|x-emby-token)=[^&\s"'#]+""",
        ) to "$1=$MASK",
        // Authorization: Basic …, X-Plex-Token: …
        Regex(
            """(?i)\b(authorization|proxy-authorization|x-api-key|api-key|x-plex-token|x-emby-token|""" +
                """x-mediabrowser-token)(\s*:\s*)(?:(?:bearer|basic|token)\s+)?[^\s,;"']+""",
        ) to "$1$2$MASK",
        Regex("""(?i)\bbearer\s+[A-Za-z0-9._~+/=-]+""") to "Bearer $MASK",
    )

    /** [text] with every credential replaced by "***". */
    fun redact(text: String): String = rules.fold(text) { acc, (regex, replacement) -> regex.replace(acc, replacement) }
}
