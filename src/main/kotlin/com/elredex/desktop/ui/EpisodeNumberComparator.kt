/*
 * Sorts episodes ascending by episode number; compareValues places null numbers first.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Episode

internal class EpisodeNumberComparator : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int = compareValues(a.episode, b.episode)
}
