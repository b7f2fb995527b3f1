package com.elredex.core.model

/** What a [WatchProgress] belongs to. */
enum class ProgressType { MOVIE, EPISODE }
