package com.elredex.core.parsers.m3u

/** What the `#EXTM3U` line of a playlist says. */
data class M3uHeader(
    /** Guide URLs from `url-tvg` / `x-tvg-url` (comma-separated lists split), in order. */
    val epgUrls: List<String>,
)
