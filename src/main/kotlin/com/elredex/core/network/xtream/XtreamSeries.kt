package com.elredex.core.network.xtream

/** A series of the panel; its episodes come from [XtreamClient.seriesEpisodes]. */
data class XtreamSeries(
    val seriesId: Long,
    val name: String,
    val coverUrl: String?,
    val categoryId: String?,
    val plot: String?,
    val genre: String?,
    val rating: Double?,
    /** From `releaseDate`/`year`. */
    val year: Int?,
)
