package com.elredex.desktop.app

/** Aufnahme-Methode einer Live-Quelle. */
enum class RecordingMethod {
    /** mpv `stream-record` — verlustfreier Mitschnitt des Hauptstroms. */
    STREAM_RECORD,
    /** Zweiter mpv-Kern mit copy-Ausgabe — für RTSP und DASH. */
    ENCODE_COPY,
}
