package com.elredex.core.model

/** What a [SearchResult] points at. */
enum class SearchResultType { CHANNEL, PROGRAM, MOVIE, SERIES }
