package com.elredex.desktop.ui

import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph

/** The stored counts of [source]'s content; a blocking read, so callers run it off the UI thread. */
internal fun loadSourceStats(graph: AppGraph, source: SourceConfig): SourceStats {
    val (channels, movies, series, programs) = graph.database.sourceDao().contentCounts(source.id)
    return SourceStats(channels, movies, series, programs)
}
