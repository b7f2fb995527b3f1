/*
 * Defines the German and English labels for the downloads and recordings screens as extension
 * properties on Texts. Each getter passes the German text first and the English text second to t.
 */
package com.elredex.desktop.ui

/**
 * The navigation entry and the section title use the same word in both languages.
 */
val Texts.navDownloads get() = t("Downloads", "Downloads")

val Texts.downloadsSection get() = t("Downloads", "Downloads")

val Texts.recordingsSection get() = t("Aufnahmen", "Recordings")

val Texts.downloadAction get() = t("Herunterladen", "Download")

val Texts.downloaded get() = t("Heruntergeladen", "Downloaded")

val Texts.downloadPaused get() = t("Pausiert", "Paused")

val Texts.downloadQueued get() = t("Wartet", "Queued")

val Texts.downloadFailed get() = t("Fehlgeschlagen", "Failed")

val Texts.downloadUnsupported get() = t("Nicht möglich", "Not possible")

/**
 * The message tells the user to record a live stream instead of downloading it, which points to
 * recordAction below.
 */
val Texts.downloadLive get() = t("Live-Stream: bitte aufnehmen statt herunterladen", "Live stream: please record instead of downloading")

val Texts.downloadDrm get() = t("Geschützter Stream (DRM) – Download nicht möglich", "Protected stream (DRM) – download not possible")

val Texts.downloadDiskFull get() = t("Zu wenig Speicherplatz", "Not enough disk space")

val Texts.pauseAction get() = t("Pausieren", "Pause")

val Texts.resumeAction get() = t("Fortsetzen", "Resume")

val Texts.deleteAction get() = t("Löschen", "Delete")

val Texts.playAction get() = t("Abspielen", "Play")

val Texts.openFolderAction get() = t("Ordner öffnen", "Open folder")

val Texts.noDownloads get() = t("Keine Downloads.", "No downloads.")

val Texts.noRecordings get() = t("Keine Aufnahmen.", "No recordings.")

val Texts.recordAction get() = t("Aufnehmen", "Record")

val Texts.recordStop get() = t("Aufnahme beenden", "Stop recording")

/**
 * The size is inserted unchanged into both variants, so the caller formats it first. For example,
 * storageUsed("1.2 GB") yields "Storage used: 1.2 GB" in the English variant.
 */
fun Texts.storageUsed(size: String) = t("Belegter Speicher: $size", "Storage used: $size")
