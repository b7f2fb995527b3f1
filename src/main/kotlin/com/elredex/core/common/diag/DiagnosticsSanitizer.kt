package com.elredex.core.common.diag

import com.elredex.core.common.crash.SensitiveDataRedactor

/**
 * Keeps private data out of an exported diagnostics report: URLs (and with them source hosts and
 * credentials) become "<url>", the home path "~", the login name and the machine's host name
 * "<user>" and "<host>".
 */
object DiagnosticsSanitizer {
    private val url = Regex("""\b[a-zA-Z][a-zA-Z0-9+.-]*://\S+""")

    fun sanitize(text: String, home: String?, user: String?): String {
        var out = url.replace(SensitiveDataRedactor.redact(text), "<url>")
        if (!home.isNullOrBlank() && home != "/") out = out.replace(home, "~")
        out = replaceWord(out, user, "<user>")
        out = replaceWord(out, System.getenv("HOSTNAME") ?: System.getenv("COMPUTERNAME"), "<host>")
        return out
    }

    // Whole words only, so a short name does not cut into other words.
    private fun replaceWord(text: String, word: String?, mask: String): String =
        if (word.isNullOrBlank()) text
        else Regex("""(?<![\p{L}\p{N}_])${Regex.escape(word)}(?![\p{L}\p{N}_])""").replace(text, mask)
}
