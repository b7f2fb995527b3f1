package com.elredex.core.network.mediabrowser

/** A logged-in Jellyfin/Emby session: the server, the access token and the user's id. */
data class MediaBrowserSession(val serverUrl: String, val accessToken: String, val userId: String) {
    override fun toString(): String = "MediaBrowserSession($serverUrl, ***, $userId)"
}
