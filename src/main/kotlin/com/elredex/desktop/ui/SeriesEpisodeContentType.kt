/*
 * Adapts a per-episode content-type function to an index lookup into the given list.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Episode

private class SeriesEpisodeContentType(
    private val contentType: (Episode) -> Any,
    private val items: List<Episode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
