package com.elredex.desktop.ui.player

/**
 * Eine waehlbare Video-Variante aus mpvs Track-List.
 *
 * @param id mpv Track-Id (fuer `vid`)
 * @param label z.B. "1080p · 8.0 Mbit/s · h264"
 * @param selected ist gerade die aktive Quality
 * @param height Aufloesungs-Hoehe zum Sortieren/Matchen (0 wenn unbekannt)
 */
data class VideoVariant(
    val id: Int,
    val label: String,
    val selected: Boolean,
    val height: Int,
)
