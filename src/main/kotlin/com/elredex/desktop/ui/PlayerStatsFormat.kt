package com.elredex.desktop.ui

import java.util.Locale

/**
 * Mise en forme pure des [PlayerStats] bruts. Les valeurs absentes (`null`) ou invalides
 * donnent `null`.
 */
internal object PlayerStatsFormat {
    /**
     * Decimal units: 1 Mbit/s is 1,000,000 bits/s.
     */
    private const val KILO = 1_000.0
    private const val MEGA = 1_000_000.0

    fun resolution(w: Int?, h: Int?): String? =
        if (w != null && h != null && w > 0 && h > 0) "${w}x$h" else null

    /**
     * Locale.ROOT keeps a dot decimal separator whatever the system locale.
     */
    fun fps(value: Double?): String? =
        value?.takeIf { it > 0 }?.let { "%.2f fps".format(Locale.ROOT, it) }

    /** Débits en bits/s → `12.3 Mbit/s` ou `456 kbit/s` selon la grandeur. */
    fun bitrate(bps: Double?): String? {
        val v = bps?.takeIf { it > 0 } ?: return null
        return if (v >= MEGA) "%.1f Mbit/s".format(Locale.ROOT, v / MEGA)
        else "%.0f kbit/s".format(Locale.ROOT, v / KILO)
    }

    /**
     * Zero is kept here, unlike fps and bitrate, so an empty buffer shows 0.0 s.
     */
    fun buffer(sec: Double?): String? =
        sec?.takeIf { it >= 0 }?.let { "%.1f s".format(Locale.ROOT, it) }

    /**
     * One missing counter reads as 0: (3, null) gives 3 / 0.
     */
    fun drops(decoder: Long?, output: Long?): String? =
        if (decoder == null && output == null) null
        else "${decoder ?: 0} / ${output ?: 0}"

    /** Nom d'accélération HW reporté par mpv. `hwdec="no"` ⇒ décodage logiciel. */
    fun hwdec(value: String?): String? =
        value?.takeIf { it.isNotBlank() }?.let { if (it == "no") "software" else it }
}
