/*
 * Resolves the application's data directory once, on first access, checking sources in a fixed
 * order of precedence, and creates the directory if it is missing.
 */
package com.elredex.desktop.app

import java.io.File

/** Application data directory: `c0re.dataDir` override, Windows `%APPDATA%`, else XDG data home. */
object AppDirs {
    val data: File by lazy {
        val override = System.getProperty("c0re.dataDir")
        when {
            override != null -> File(override)

            System.getenv("APPDATA") != null -> File(System.getenv("APPDATA"), "ElreDex")

            else -> {
                val xdg = System.getenv("XDG_DATA_HOME")
                // A blank XDG_DATA_HOME counts as unset and falls through to the home-directory
                // default.
                if (xdg != null && xdg.isNotBlank()) {
                    File(System.getenv("XDG_DATA_HOME"), "elredex")
                } else {
                    File(System.getProperty("user.home"), ".local/share/elredex")
                }
            }
        }.apply { mkdirs() }
    }
}
