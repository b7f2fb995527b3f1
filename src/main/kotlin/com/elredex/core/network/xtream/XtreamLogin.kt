package com.elredex.core.network.xtream

/** What every Xtream call needs: the server address, the account and the source's User-Agent. */
data class XtreamLogin(
    /** e.g. "http://panel.example:8080"; a trailing slash or a pasted "/player_api.php" is dropped. */
    val serverUrl: String,
    val username: String,
    val password: String,
    /** The first agent of the source's list; null sends the client default. */
    val userAgent: String? = null,
) {
    /** [serverUrl] without trailing slash and without a pasted API file name. */
    val base: String get() = serverUrl.trim().trimEnd('/').removeSuffix("/player_api.php").removeSuffix("/get.php").trimEnd('/')

    override fun toString(): String = "XtreamLogin($serverUrl, $username, ***)"
}
