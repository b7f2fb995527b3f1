package com.elredex.core.parsers.xmltv

/**
 * Tells which guide programmes are sport events, so Home can list what is on in sport soon:
 * a sport category, or a title that pairs two sides ("A vs B", "A v B", "A gegen B").
 */
class SportEventClassifier {
    /** True when [programme] looks like a sport event. */
    fun isSportEvent(programme: XmltvProgramme): Boolean =
        programme.categories.any { c -> val l = c.lowercase(); SPORT_WORDS.any { it in l } } ||
            VERSUS.containsMatchIn(programme.title)

    private companion object {
        val SPORT_WORDS = listOf(
            "sport", "football", "soccer", "fußball", "fussball", "futbol", "fútbol", "calcio",
            "basketball", "tennis", "hockey", "handball", "volleyball", "baseball", "rugby", "golf",
            "cricket", "boxing", "boxen", "formula 1", "formel 1", "motor racing", "cycling", "radsport",
            "athletics", "leichtathletik", "skiing", "ski alpin", "darts", "snooker", "mma", "wrestling",
        )
        val VERSUS = Regex("""(?i)\S\s+(vs\.?|v\.?|gegen)\s+\S""")
    }
}
