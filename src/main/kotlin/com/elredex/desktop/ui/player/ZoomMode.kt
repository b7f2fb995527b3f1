package com.elredex.desktop.ui.player

import java.util.Locale

/**
 * Darstellungs-Modi der Zoom-Taste: Fit -> Fuellen -> Zoom -> feste 16:9
 * -> feste 4:3 -> zurueck.
 */
enum class ZoomMode(
    val keepAspect: Boolean,
    /** 0.0 = ganz ins Bild, 1.0 = randlos gefuellt (mittig beschnitten). */
    val panscan: Double,
    /** Override der Quell-Aspektrate (-1 = keinen erzwingen). */
    val aspectOverride: String,
) {
    /** Gesamtes Bild sichtbar (mpv-Default). */
    FIT(keepAspect = true, panscan = 0.0, aspectOverride = "-1"),

    /** Fuellt das Bild ohne Beibehaltung des Seitenverhaeltnisses. */
    FILL(keepAspect = false, panscan = 0.0, aspectOverride = "-1"),

    /** Randlos gefuellt, mittig beschnitten. */
    ZOOM(keepAspect = true, panscan = 1.0, aspectOverride = "-1"),

    /** Bild fest auf 16:9 zwingen (Letterbox). */
    RATIO_16_9(keepAspect = true, panscan = 0.0, aspectOverride = "16:9"),

    /** Bild fest auf 4:3 zwingen (Letterbox). */
    RATIO_4_3(keepAspect = true, panscan = 0.0, aspectOverride = "4:3"),
    ;

    /** mpv-Eigenschaften, die den Modus anwenden. */
    fun mpvOptions(): List<Pair<String, String>> = listOf(
        "keepaspect" to if (keepAspect) "yes" else "no",
        "panscan" to "%.1f".format(Locale.ROOT, panscan),
        "video-aspect-override" to aspectOverride,
    )

    /**
     * Cycles in declaration order and wraps from RATIO_4_3 to FIT, so reordering entries changes
     * the key sequence.
     */
    fun next(): ZoomMode = entries[(ordinal + 1) % entries.size]
}
