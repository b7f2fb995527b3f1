package com.elredex.desktop.ui.player

/**
 * Ein Kapitel des laufenden Titels für das Player-Menü.
 *
 * @param title Kapitelname
 * @param startSec Startzeit in Sekunden (Sprungziel)
 */
data class ChapterInfo(val title: String, val startSec: Double)
