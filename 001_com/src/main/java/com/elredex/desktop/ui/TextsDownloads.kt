/*
 * Extension getters on Texts supply the labels for the downloads and recordings screens, each
 * handing a German wording first and an English wording second to t. The getters have no backing
 * field, so they are evaluated again on every read.
 */
package com.elredex.desktop.ui

val Texts.navDownloads: String get() = t("Downloads", "Downloads")
val Texts.downloadsSection: String get() = t("Downloads", "Downloads")
val Texts.recordingsSection: String get() = t("Aufnahmen", "Recordings")

val Texts.downloadAction: String get() = t("Herunterladen", "Download")
val Texts.downloaded: String get() = t("Heruntergeladen", "Downloaded")
val Texts.downloadPaused: String get() = t("Pausiert", "Paused")
val Texts.downloadQueued: String get() = t("Wartet", "Queued")
val Texts.downloadFailed: String get() = t("Fehlgeschlagen", "Failed")
/**
 * The label for an item that is an HLS stream; the call is only split over several lines for
 * width.
 */
val Texts.downloadUnsupported: String
    get() = t(
        "Nicht unterstützt (HLS-Stream)",
        "Not supported (HLS stream)",
    )
val Texts.pauseAction: String get() = t("Pausieren", "Pause")
val Texts.resumeAction: String get() = t("Fortsetzen", "Resume")
val Texts.deleteAction: String get() = t("Löschen", "Delete")
val Texts.playAction: String get() = t("Abspielen", "Play")
val Texts.openFolderAction: String get() = t("Ordner öffnen", "Open folder")
val Texts.noDownloads: String get() = t("Keine Downloads.", "No downloads.")
val Texts.noRecordings: String get() = t("Keine Aufnahmen.", "No recordings.")
/**
 * Takes size as already formatted text and puts it unchanged into both wordings, so "1.2 GB" gives
 * "Storage used: 1.2 GB"; no unit is added here.
 */
fun Texts.storageUsed(size: String): String = t("Belegter Speicher: $size", "Storage used: $size")

val Texts.recordAction: String get() = t("Aufnehmen", "Record")
val Texts.recordStop: String get() = t("Aufnahme beenden", "Stop recording")
