package com.elredex.core.model

/** The hits of one search, grouped by type. */
data class SearchResults(
    val channels: List<SearchResult>,
    val programs: List<SearchResult>,
    val movies: List<SearchResult>,
    val series: List<SearchResult>,
) {
    fun isEmpty(): Boolean = channels.isEmpty() && programs.isEmpty() && movies.isEmpty() && series.isEmpty()
}
