package com.elredex.desktop.ui

/** The in-app navigation destinations. */
enum class Destination { HOME, LIVE, GUIDE, MOVIES, SERIES, SEARCH, DOWNLOADS, SOURCES, SETTINGS }
