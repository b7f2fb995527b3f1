/*
 * Labels for the external-player settings and for the consent dialog shown before a stream address
 * goes to another program such as VLC or mpv. Each getter gives t a German and an English wording.
 * extConsentTitle is a function rather than a getter because it inserts a player name into both
 * wordings.
 */
package com.elredex.desktop.ui

val Texts.extTitle: String get() = t("Externe Player", "External players")
val Texts.extSummary: String get() = t("Streams auf Wunsch in VLC, mpv und anderen Playern öffnen", "Open streams in VLC, mpv and other players on request")
val Texts.extBack: String get() = t("Zurück zur Wiedergabe", "Back to playback")
val Texts.extDetected: String get() = t("Erkannte Player", "Detected players")
val Texts.extNone: String get() = t("Kein externer Player gefunden.", "No external player found.")
val Texts.extScanning: String get() = t("Player werden gesucht …", "Searching for players …")
val Texts.extRescan: String get() = t("Erneut suchen", "Scan again")
val Texts.extDefaultHint: String get() = t("Der gewählte Player wird für „In externem Player öffnen“ verwendet.", "The selected player is used for \"Open in external player\".")
val Texts.extAddCustom: String get() = t("Eigenen Player hinzufügen", "Add custom player")
val Texts.extChooseExecutable: String get() = t("Ausführbare Datei wählen", "Choose executable")
val Texts.extCustomInvalid: String get() = t("Keine ausführbare Datei gewählt.", "Not an executable file.")
val Texts.extRemove: String get() = t("Entfernen", "Remove")
val Texts.extOfferOnError: String get() = t("Bei nicht abspielbaren Streams externen Player anbieten", "Offer external player for streams that cannot be played")
val Texts.extOfferOnErrorHint: String get() = t("Aus: es wird nie automatisch etwas übergeben. Jede Übergabe erfordert Ihre Einwilligung.", "Off by default. Nothing is handed over automatically; every handover needs your consent.")
val Texts.extCancel: String get() = t("Abbrechen", "Cancel")
/**
 * The player name is inserted verbatim into both wordings, so "mpv" gives "Open in mpv?" in
 * English.
 */
fun Texts.extConsentTitle(player: String): String = t("In $player öffnen?", "Open in $player?")
val Texts.extConsentText: String get() = t("Die Stream-Adresse wird an das externe Programm übergeben. Dessen Datenschutz und Protokollierung liegen außerhalb von ElreDex.", "The stream address is passed to the external program. Its privacy and logging behaviour is outside ElreDex.")
/**
 * An extra warning for addresses that carry credentials. It is a plain constant pair, so whether
 * it is shown is decided by whoever reads it.
 */
val Texts.extConsentCredentials: String get() = t("Achtung: Die Adresse enthält Zugangsdaten. Der externe Player sieht sie und protokolliert sie eventuell.", "Warning: the address contains credentials. The external player can see them and may log them.")
/**
 * The wording promises that the choice lasts only for the current session.
 */
val Texts.extConsentDontAsk: String get() = t("Für diese Sitzung nicht mehr fragen", "Don't ask again this session")
val Texts.extConsentOpen: String get() = t("Öffnen", "Open")
val Texts.extStartFailed: String get() = t("Externer Player konnte nicht gestartet werden.", "External player could not be started.")
/**
 * extDefaultHint quotes this label in both languages, so renaming it means changing the quoted
 * text in that hint too.
 */
val Texts.extOpenExternal: String get() = t("In externem Player öffnen", "Open in external player")
