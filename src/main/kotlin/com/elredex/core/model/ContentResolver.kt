package com.elredex.core.model

/** Turns a source-relative URL (an image or stream) into one that can be fetched. */
interface ContentResolver {
    /** The fetchable URL, or null when it cannot be resolved. */
    suspend fun resolveUrl(url: String): String?
}
