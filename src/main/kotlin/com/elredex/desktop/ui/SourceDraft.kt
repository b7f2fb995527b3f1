/*
 * Holds the editable fields of a source form, with defaults for a new entry, and derives from its
 * type which credentials are required and whether the draft is valid.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.SourceType

data class SourceDraft(
    val id: Long = 0,
    val type: SourceType = SourceType.M3U,
    val name: String = "",
    val url: String = "",
    val username: String = "",
    val secret: String = "",
    val epgUrl: String = "",
    val userAgent: String = "",
    val epgOffsetMinutes: Int = 0,
) {
    /**
     * Only XTREAM, JELLYFIN and EMBY need a username, while PLEX needs a secret but no username.
     */
    val requiresUsername: Boolean
        get() = type in setOf(SourceType.XTREAM, SourceType.JELLYFIN, SourceType.EMBY)

    val requiresSecret: Boolean
        get() = type in setOf(SourceType.XTREAM, SourceType.PLEX, SourceType.JELLYFIN, SourceType.EMBY)

    // A saved source (id != 0) may keep its stored secret when the field is left blank.
    val isValid: Boolean
        get() = name.isNotBlank() &&
            url.isNotBlank() &&
            (!requiresUsername || username.isNotBlank()) &&
            (!requiresSecret || secret.isNotBlank() || id != 0L)
}
