/*
 * Adapts a per-episode key function to an index lookup into the list.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Episode

private class SeriesEpisodeKey(
    private val key: (Episode) -> Any,
    private val items: List<Episode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
