/*
 * Holds one EXT-X-MEDIA entry; url is null when the tag had no URI.
 */
package com.elredex.desktop.app

class HlsRendition(
    val type: String,
    val groupId: String,
    val url: String?,
    val default: Boolean,
    val autoselect: Boolean,
    val language: String?,
)
