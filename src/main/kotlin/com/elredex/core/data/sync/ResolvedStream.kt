package com.elredex.core.data.sync

/**
 * A playable stream: [url] with the headers it needs, and [persistentUrl], the credential-free
 * reference to store instead (it keeps the file extension and resolves again); null means the
 * stored URL is that reference already.
 */
data class ResolvedStream(
    val url: String,
    /** The source's user agents in the form of UserAgents.format. */
    val userAgent: String?,
    val referrer: String?,
    val persistentUrl: String?,
)
