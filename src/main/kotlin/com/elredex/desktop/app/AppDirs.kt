package com.elredex.desktop.app

import java.io.File

/**
 * Speicherorte der Desktop-App.
 *
 * - Windows: `%APPDATA%\C0rePlayer`
 * - sonst: `$XDG_DATA_HOME/elredex` oder `~/.local/share/elredex`
 *
 * `-Dc0re.dataDir=...` überschreibt das Datenverzeichnis.
 */
internal object AppDirs {
    /** Persistente Nutzerdaten; das Verzeichnis wird bei Bedarf angelegt. */
    val data: File by lazy {
        // The system property takes precedence over every environment variable. APPDATA is checked
        // before XDG_DATA_HOME, so a set APPDATA decides the location on any OS.
        val override = System.getProperty("c0re.dataDir")
        val dir = when {
            override != null -> File(override)
            System.getenv("APPDATA") != null -> File(System.getenv("APPDATA"), "ElreDex")
            System.getenv("XDG_DATA_HOME")?.isNotBlank() == true ->
                File(System.getenv("XDG_DATA_HOME"), "elredex")
            else -> File(System.getProperty("user.home"), ".local/share/elredex")
        }
        // Runs once, on first access of the lazy value.
        dir.mkdirs()
        dir
    }

    /** Shader-Cache unterhalb von [data]; das Verzeichnis wird bei Bedarf angelegt. */
    val shaderCache: File by lazy {
        // Reading data here first creates the parent directory.
        File(data, "shader-cache").apply { mkdirs() }
    }
}
