/*
 * A no-argument function that passes its stored result to the callback when invoked.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.SearchResult

internal class SearchResultClick(
    private val onResult: (SearchResult) -> Unit,
    private val result: SearchResult,
) : () -> Unit {
    override fun invoke() {
        onResult(result)
    }
}
