package com.elredex.core.network.stremio

/** What an add-on's `manifest.json` says about itself. */
data class StremioManifest(
    val id: String,
    val name: String,
    val catalogs: List<StremioCatalog>,
    /** The resources it serves, e.g. "catalog", "meta", "stream". */
    val resources: List<String>,
)
