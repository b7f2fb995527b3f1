package com.elredex.core.model

/**
 * Playlists write multicast streams as `udp://@group:port` or, for source-specific multicast, as
 * `udp://source@group:port` (the same with `rtp://`). ffmpeg reads the part before "@" as user
 * info, so it takes them as `udp://group:port` and `udp://group:port?sources=source`.
 */
object MulticastUrl {
    /** The form ffmpeg takes; any other URL comes back unchanged. */
    fun toFfmpegUrl(url: String): String {
        val scheme = url.substringBefore("://", "")
        if (scheme.lowercase() !in setOf("udp", "rtp")) return url
        val rest = url.substring(scheme.length + 3)
        val end = rest.indexOfFirst { it == '/' || it == '?' }.let { if (it < 0) rest.length else it }
        val authority = rest.substring(0, end)
        if ('@' !in authority) return url
        val source = authority.substringBefore('@')
        val tail = rest.substring(end)
        val base = "$scheme://${authority.substringAfter('@')}$tail"
        if (source.isEmpty()) return base
        return base + (if ('?' in tail) "&" else "?") + "sources=$source"
    }
}
