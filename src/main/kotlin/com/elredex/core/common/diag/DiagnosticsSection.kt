package com.elredex.core.common.diag

/** One titled part of the diagnostics report: key/value [entries] and a plain list of [items]. */
data class DiagnosticsSection(
    val title: String,
    val entries: List<Pair<String, String>>,
    val items: List<String> = emptyList(),
)
