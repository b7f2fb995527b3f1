package com.elredex.desktop.ui

/**
 * Statistiques techniques du lecteur. Tous les champs sont optionnels ;
 * [PlayerStatsFormat] les met en forme pour l'affichage.
 */
internal data class PlayerStats(
    val codec: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val fps: Double? = null,
    /** Débit de la piste vidéo en bits/s. */
    val videoBitrateBps: Double? = null,
    val audioBitrateBps: Double? = null,
    val hwdec: String? = null,
    val bufferSec: Double? = null,
    val droppedDecoder: Long? = null,
    val droppedOutput: Long? = null,
)
