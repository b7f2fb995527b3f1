package com.elredex.core.parsers.m3u

import com.elredex.core.model.ContentKind

/** One playlist entry: the `#EXTINF` line, its option lines and the URL line after them. */
data class M3uEntry(
    /** The text after the attributes' comma; the URL when the entry had no `#EXTINF`. */
    val title: String,
    val url: String,
    /** `tvg-id`: links the channel to its guide data. */
    val tvgId: String?,
    val tvgName: String?,
    /** `tvg-logo`. */
    val logoUrl: String?,
    /** `group-title`, else the `#EXTGRP` line. */
    val groupTitle: String?,
    /** `tvg-chno` (or `channel-number`) when it is a whole number. */
    val number: Int?,
    /** `catchup` / `catchup-type` (e.g. `default`, `append`, `shift`, `flussonic`). */
    val catchup: String?,
    /** `catchup-days` (or `tvg-rec`). */
    val catchupDays: Int?,
    /** `catchup-source`: the template for archive URLs. */
    val catchupSource: String?,
    /** `#EXTVLCOPT:http-user-agent=` or the `user-agent` attribute. */
    val userAgent: String?,
    /** `#EXTVLCOPT:http-referrer=` or the `referrer` attribute. */
    val referrer: String?,
    /** Live channel, movie or series episode, judged from the URL and the title. */
    val kind: ContentKind,
    /** A four-digit year in brackets in the title, e.g. "(2026)". */
    val year: Int?,
    /** For [ContentKind.SERIES]: the title before the `S01E02` mark, and the numbers. */
    val seriesTitle: String?,
    val season: Int?,
    val episode: Int?,
)
