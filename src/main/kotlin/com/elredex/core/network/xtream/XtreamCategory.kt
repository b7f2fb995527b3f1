package com.elredex.core.network.xtream

/** A live, movie or series category of the panel. */
data class XtreamCategory(val id: String, val name: String)
