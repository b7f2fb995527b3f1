package com.elredex.core.data.sync

/** An episode as an importer read it, before it is written. */
internal data class CatalogEpisode(val season: Int, val episode: Int, val title: String, val plot: String?, val streamUrl: String)
