package com.elredex.core.data.sync

/** What one finished sync wrote: channels, movies, series and guide programmes. */
data class SyncReport(val channels: Int, val movies: Int, val series: Int, val programs: Int)
