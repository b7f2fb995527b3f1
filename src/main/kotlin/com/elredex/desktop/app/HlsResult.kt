package com.elredex.desktop.app

import java.io.File

/** Ergebnis mit Video-, optionaler Ton-Datei und Bytezahl. */
class HlsResult(
    val video: File,
    val audio: File?,
    val bytes: Long,
)
