package com.elredex.core.datastore

/** Light/dark choice of the app theme; SYSTEM follows the OS. */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
