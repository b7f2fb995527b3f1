package com.elredex.desktop.app

/** Ein Segment mit aufgelöster URL (absolut) und der dafür geltenden Verschlüsselung/Map. */
class HlsSegment(
    val url: String,
    /** Bytelänge für BYTERANGE-Slices, sonst null. */
    val length: Long?,
    val offset: Long?,
    val sequence: Long,
    val key: HlsKey?,
    val map: HlsMap?,
)
