package com.elredex.desktop.ui

import com.elredex.core.model.SourceConfig

// Looks up a source's name by its id, falling back to an empty string.
private fun sourceNameFor(sources: List<SourceConfig>, id: Long): String =
    sources.firstOrNull { it.id == id }?.name ?: ""
