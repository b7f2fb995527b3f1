/*
 * Holds editable form fields for one source and checks whether they are complete enough to accept,
 * with the required credentials depending on the source type.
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
) {
    val requiresUsername: Boolean get() = type in setOf(SourceType.XTREAM, SourceType.JELLYFIN, SourceType.EMBY)
    /**
     * PLEX needs a secret but no username, while XTREAM, JELLYFIN and EMBY need both.
     */
    val requiresSecret: Boolean get() = type in setOf(SourceType.XTREAM, SourceType.PLEX, SourceType.JELLYFIN, SourceType.EMBY)

    /**
     * Example: a PLEX draft with name and url but a blank secret is invalid at id 0 and valid at
     * id 5.
     */
    fun isValid(): Boolean {
        // A draft with a non-zero id may leave the secret blank.
        return name.isNotBlank() &&
            url.isNotBlank() &&
            (!requiresUsername || username.isNotBlank()) &&
            (!requiresSecret || secret.isNotBlank() || id != 0L)
    }
}
