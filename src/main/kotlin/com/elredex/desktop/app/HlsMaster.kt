package com.elredex.desktop.app

/**
 * Master-Playlist. variants = Varianten-Playlists, renditions = Audio-/Untertitel-Gruppen.
 */
class HlsMaster(val variants: List<HlsVariant>, val renditions: List<HlsRendition>)
