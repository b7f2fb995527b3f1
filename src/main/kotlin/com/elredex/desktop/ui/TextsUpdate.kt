/*
 * Extends Texts with the strings for checking, downloading and installing updates, each a German
 * wording followed by its English counterpart and handed to t through a computed getter, so every
 * read calls t again and nothing is cached.
 */
package com.elredex.desktop.ui

// Update-Check / In-App-Update

val Texts.updTitle: String get() = t("Updates", "Updates")

val Texts.updCurrent: String get() = t("Installierte Version", "Installed version")

val Texts.updAuto: String get() = t("Automatisch nach Updates suchen", "Check for updates automatically")

val Texts.updCheck: String get() = t("Nach Updates suchen", "Check for updates")

val Texts.updChecking: String get() = t("Suche läuft …", "Checking …")

val Texts.updUpToDate: String get() = t("ElreDex ist auf dem neuesten Stand.", "ElreDex is up to date.")

val Texts.updAvailable: String get() = t("Update verfügbar", "Update available")

val Texts.updInstall: String get() = t("Herunterladen und installieren", "Download and install")

val Texts.updOpenPage: String get() = t("Release-Seite öffnen", "Open release page")

val Texts.updDownloading: String get() = t("Wird heruntergeladen …", "Downloading …")

val Texts.updInstalling: String get() = t("Installation läuft …", "Installing …")

/**
 * This message asks for a restart, and updRestart supplies the matching button label.
 */
val Texts.updInstalled: String get() = t("Update installiert. Bitte ElreDex neu starten.", "Update installed. Please restart ElreDex.")

val Texts.updRestart: String get() = t("Neu starten", "Restart")

val Texts.updError: String get() = t("Update fehlgeschlagen", "Update failed")

/**
 * The wording ends with a colon because a terminal command is meant to follow it on screen.
 */
val Texts.updManual: String get() = t("Kein pkexec gefunden. Befehl im Terminal ausführen:", "pkexec not found. Run this command in a terminal:")

/**
 * Both wordings say updates arrive through the system's signed package repository but that direct
 * installation remains possible.
 */
val Texts.updRepoHint: String get() = t("Updates kommen über die Systemaktualisierung (signierte Paketquelle). Direktinstallation ist trotzdem möglich.", "Updates arrive through your system update (signed package repository). Direct installation is still possible.")

/**
 * Both wordings say that for a portable or unknown installation the release page opens in the
 * browser.
 */
val Texts.updPortableHint: String get() = t("Portable/unbekannte Installation: Die Release-Seite wird im Browser geöffnet.", "Portable/unknown installation: the release page opens in your browser.")

val Texts.updLater: String get() = t("Später", "Later")

val Texts.updUpdateNow: String get() = t("Aktualisieren", "Update")

val Texts.updNotes: String get() = t("Neuerungen", "What's new")
