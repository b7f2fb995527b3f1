/*
 * Provides the texts of the system diagnostics page, including its search, export and clipboard
 * actions, and the labels of the playback info panel, all as extensions on Texts. Plain getters
 * call t with German first and English second on each access. diagCount and diagMore instead take
 * a number and insert it into both strings before calling t.
 */
package com.elredex.desktop.ui

// Systemdiagnose – Texte der Diagnoseseite (inkl. Suche und Export)
// sowie der Wiedergabe-Info (DE/EN).

internal val Texts.diagTitle: String get() = t("Systemdiagnose", "System diagnostics")
internal val Texts.diagSummary: String
    get() = t(
        "Codecs, Decoder, Protokolle und Systemdaten für Support und Fehlersuche",
        "Codecs, decoders, protocols and system data for support and troubleshooting"
    )
/**
 * libmpv is named literally in both languages because it is the library being queried.
 */
internal val Texts.diagLoading: String get() = t("libmpv wird abgefragt …", "Querying libmpv …")
internal val Texts.diagRefresh: String get() = t("Neu abfragen", "Refresh")
internal val Texts.diagBack: String get() = t("Zurück zur Wiedergabe", "Back to playback")
internal val Texts.diagSearch: String get() = t("Suchen …", "Search …")
internal val Texts.diagExportText: String get() = t("Als Text speichern", "Save as text")
internal val Texts.diagExportJson: String get() = t("Als JSON speichern", "Save as JSON")
internal val Texts.diagCopy: String get() = t("In Zwischenablage kopieren", "Copy to clipboard")
internal val Texts.diagCopied: String get() = t("Bericht in die Zwischenablage kopiert.", "Report copied to clipboard.")
internal val Texts.diagSaved: String get() = t("Bericht gespeichert.", "Report saved.")
internal val Texts.diagSaveFailed: String get() = t("Bericht konnte nicht gespeichert werden.", "Report could not be saved.")
internal val Texts.diagExportDialog: String get() = t("Diagnosebericht speichern", "Save diagnostics report")
/**
 * The note makes promises about what the export omits and how home paths are shortened to ~, so it
 * must be kept in step with whatever builds the report.
 */
internal val Texts.diagPrivacyNote: String
    get() = t(
        "Der Export enthält keine Quellen-URLs, Zugangsdaten, Benutzer- oder Hostnamen; Home-Pfade werden durch ~ ersetzt.",
        "The export contains no source URLs, credentials, user or host names; home paths are replaced by ~."
    )
/**
 * The number is inserted into both variants before t runs, for example n = 42 yields "42 Einträge"
 * and "42 entries".
 */
internal fun Texts.diagCount(n: Int): String = t("$n Einträge", "$n entries")
/**
 * n is the count of entries not shown, so with n = 17 the texts read "… und 17 weitere (Suche
 * nutzen)" and "… and 17 more (use search)".
 */
internal fun Texts.diagMore(n: Int): String = t("… und $n weitere (Suche nutzen)", "… and $n more (use search)")

/**
 * The "(I)" suffix is the same in both languages, so it does not change with the language.
 */
internal val Texts.statsTitle: String get() = t("Wiedergabe-Info (I)", "Playback info (I)")
internal val Texts.statsCodec: String get() = t("Codec", "Codec")
internal val Texts.statsResolution: String get() = t("Auflösung", "Resolution")
internal val Texts.statsFps: String get() = t("Bildrate", "Frame rate")
internal val Texts.statsBitrate: String get() = t("Bitrate", "Bitrate")
internal val Texts.statsHwdec: String get() = t("Hardware-Decoder", "Hardware decoder")
internal val Texts.statsBuffer: String get() = t("Puffer", "Buffer")
internal val Texts.statsDrops: String get() = t("Verworfene Bilder", "Dropped frames")
internal val Texts.statsRender: String get() = t("Render-Modus", "Render mode")
