package com.elredex.desktop.app

/**
 * `#EXT-X-MAP` (fMP4-Init). url = URL des Init-Segments, length/offset aus der BYTERANGE-Angabe.
 */
data class HlsMap(
    val url: String,
    val length: Long?,
    val offset: Long?,
    val keyUrl: String?,   // URL des Schlüssels, falls verschlüsselt
    val keyIv: ByteArray?  // expliziter IV oder null
) {
    // length|offset nötig, sonst kollidieren zwei Byte-Ranges desselben Containers mit identischem url
    val ident: String get() = "$url|$length|$offset"
}
