package com.elredex.desktop.app

/**
 * Wählt die Aufnahme-Methode pro Quelltyp:
 *  - **RTSP(S)** → [RecordingMethod.ENCODE_COPY]; Transport ist **tcp** erzwungen.
 *  - **DASH (.mpd über HTTP/HTTPS)** → [RecordingMethod.ENCODE_COPY].
 *  - **alles andere** → [RecordingMethod.STREAM_RECORD]: verlustfreier Hauptstrom-Mitschnitt.
 */
object RecordingMethodPicker {
    fun forUrl(url: String?): RecordingMethod {
        val u = url.orEmpty().trim()
        // Without "://" the scheme is empty and the URL falls to STREAM_RECORD. Matching ignores
        // case.
        val scheme = u.substringBefore("://", missingDelimiterValue = "").lowercase()
        return when {
            scheme == "rtsp" || scheme == "rtsps" -> RecordingMethod.ENCODE_COPY
            (scheme == "http" || scheme == "https") &&
                // Query und Fragment abschneiden — ein .mpd-Pfad mit Tokens bleibt erkannt.
                u.substringAfter("://", missingDelimiterValue = "").substringBefore('?').substringBefore('#')
                    .lowercase().endsWith(".mpd") -> RecordingMethod.ENCODE_COPY
            else -> RecordingMethod.STREAM_RECORD
        }
    }

    /**
     * Optionen für den Encode-Copy-Aufnahmekern. Video und Ton bleiben bei **copy** — kein
     * Transcode. `--ocopyts` erhält die Stream-Zeitstempel. Bei RTSP wird `tcp` als Transport
     * gesetzt.
     */
    fun encodeCopyOptions(
        outputPath: String,
        userAgent: String?,
        referrer: String?,
        url: String,
    ): List<Pair<String, String>> = buildList {
        add("terminal" to "no")
        add("config" to "no") // mpv.conf ist nie Recorder-Eingabe
        add("o" to outputPath)
        add("of" to "matroska")
        add("ovc" to "copy")
        add("oac" to "copy")
        add("ocopyts" to "yes")
        // Blank header values are left out rather than passed as empty options.
        if (!userAgent.isNullOrBlank()) add("user-agent" to userAgent)
        if (!referrer.isNullOrBlank()) add("referrer" to referrer)
        // The prefix test covers both rtsp and rtsps, matching the choice in forUrl.
        if (url.trim().lowercase().startsWith("rtsp")) add("rtsp-transport" to "tcp")
    }
}
