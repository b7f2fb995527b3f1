package com.elredex.desktop.app

/** Bandbreitenvariante im Master-Playlist. */
class HlsVariant(
    val url: String,
    val bandwidth: Long,
    /** Höhe in Pixel. */
    val height: Int,
    /** GROUP-ID des referenzierten Ton-Renditions, falls vorhanden. */
    val audioGroup: String?,
)
