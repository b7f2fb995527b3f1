package com.elredex.core.model

/** The kind of content a category or item holds. */
enum class ContentKind { LIVE, MOVIE, SERIES }
