package com.elredex.core.network.plex

/** A library section of a Plex server; [type] is "movie" or "show" for video libraries. */
data class PlexLibrary(val key: String, val title: String, val type: String)
