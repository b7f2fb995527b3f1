/*
 * Holds per-source counts of channels, movies, series and programs as plain integers.
 */
package com.elredex.desktop.ui

data class SourceStats(
    val channels: Int,
    val movies: Int,
    val series: Int,
    val programs: Int,
)
