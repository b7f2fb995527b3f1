package com.elredex.core.network.stremio

/** A catalog an add-on offers: its content [type] ("movie", "series", "tv", …) and [id]. */
data class StremioCatalog(val type: String, val id: String, val name: String)
