package com.elredex.core.common.url

import com.elredex.core.common.crash.SensitiveDataRedactor

/** Which URLs may be handed to an external player on its command line. */
object ExternalPlaybackUrls {
    private val streamSchemes = setOf(
        "http", "https", "rtsp", "rtsps", "rtmp", "rtmps", "rtmpe", "rtmpt", "mms", "mmsh", "udp", "rtp", "srt",
    )

    /**
     * True for a stream URL with a known scheme and a host, a file: URL or an absolute local path
     * (a download). A value that could read as an option ("-…"), carries control characters or
     * names any other scheme (javascript:, data:, …) is refused.
     */
    fun isLaunchable(url: String): Boolean {
        if (url.isBlank() || url.startsWith("-") || url.any { it.isISOControl() }) return false
        if (url.startsWith("/") || Regex("""^[A-Za-z]:[\\/]""").containsMatchIn(url)) return true
        val scheme = url.substringBefore("://", "").lowercase()
        if (scheme == "file") return true
        if (scheme !in streamSchemes) return false
        val host = url.substringAfter("://").substringBefore('/').substringBefore('?').substringAfterLast('@')
        return host.isNotBlank() && host.none { it.isWhitespace() }
    }

    /** True when [url] carries a user name, password or token that would show in a process list. */
    fun containsCredentials(url: String): Boolean = SensitiveDataRedactor.redact(url) != url
}
