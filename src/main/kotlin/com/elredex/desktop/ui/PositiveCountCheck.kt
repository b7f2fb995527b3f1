/*
 * A suspending predicate that accepts only counts greater than zero.
 */
package com.elredex.desktop.ui

/** Passes only positive counts. */
internal class PositiveCountCheck : suspend (Int) -> Boolean {
    override suspend operator fun invoke(count: Int): Boolean {
        return count > 0
    }
}
