package com.elredex.core.model

/** Kinds of source; the declaration order is the order of the type chips in the editor. */
enum class SourceType { M3U, XTREAM, PLEX, JELLYFIN, EMBY, STREMIO }
