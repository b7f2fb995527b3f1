package com.elredex.desktop.app

import java.io.File

/**
 * Findet die Begleit-Audiodatei neben einem Video: dieselbe Basis mit `.audio.<ext>` im Namen.
 * Erkennt den Fall **pfadbasiert**, ohne Netzabruf.
 */
object HlsSidecar {

    /**
     * Die Begleit-`*.audio.(ts|mp4)`-Datei neben [video] — null, wenn es keine gibt:
     *  · `master.m3u8` → `master.audio.ts`/`.mp4`.
     */
    fun audioFor(video: File): File? {
        val parent = video.absoluteFile.parentFile ?: return null
        if (!video.isFile) return null
        // Only the last extension is dropped, so `a.b.m3u8` looks for `a.b.audio.ts`. A name
        // without a dot gives an empty stem and null.
        val pfx = video.name.substringBeforeLast('.', "")            // "master"
        if (pfx.isEmpty()) return null
        val cands = listOf("$pfx.audio.ts", "$pfx.audio.mp4")        // <stem>.audio.(ts|mp4)
        // `.ts` wins when both exist.
        return cands.map { File(parent, it) }.firstOrNull(File::isFile)
    }
}
