/*
 * Holds the labels for the mini player, multi-view and Cast screens as extension properties on
 * Texts. Each label passes a German text and then an English text to t, except castButton.
 */
package com.elredex.desktop.ui

val Texts.miniPlayer get() = t("Miniplayer", "Mini player")

val Texts.expand get() = t("Vergrößern", "Expand")

val Texts.multiView get() = t("Multi-View", "Multi-view")

/**
 * Lists the multi-view controls: click to pick audio, double-click or Enter to maximise, 1–4 to
 * select a tile, and Esc to go back.
 */
val Texts.multiViewHint get() = t(
    "Klick: Ton wählen · Doppelklick oder Enter: maximieren · 1–4: Kachel wählen · Esc: zurück",
    "Click: pick audio · double-click or Enter: maximise · 1–4: select tile · Esc: back",
)

val Texts.addChannel get() = t("Sender hinzufügen", "Add channel")

val Texts.replaceChannel get() = t("Sender ersetzen", "Replace channel")

val Texts.removeChannel get() = t("Entfernen", "Remove")

val Texts.chooseChannel get() = t("Sender wählen", "Choose channel")

val Texts.noChannelsFound get() = t("Keine Sender gefunden.", "No channels found.")

val Texts.castTitle get() = t("Auf Gerät übertragen", "Cast to device")

/**
 * Returns a fixed string without calling t, so both languages show the same word.
 */
val Texts.castButton get() = "Cast"

val Texts.castSearching get() = t("Suche Cast-Geräte im lokalen Netz …", "Searching for Cast devices on the local network …")

val Texts.castNoDevices get() = t("Keine Geräte gefunden.", "No devices found.")

/**
 * Explains that the Cast device loads the stream by itself. A stream address that only this PC can
 * reach will therefore fail on the device.
 */
val Texts.castReachableHint get() = t(
    "Hinweis: Das Cast-Gerät lädt den Stream selbst. Die Stream-Adresse muss für das Gerät erreichbar sein (gleiches Netz, kein lokaler Zugang nur für diesen PC).",
    "Note: the Cast device fetches the stream itself. The stream address must be reachable from the device (same network, not local to this PC only).",
)

val Texts.castConnectedTo get() = t("Verbunden mit", "Connected to")

val Texts.castStop get() = t("Übertragung beenden", "Stop casting")

val Texts.castFailed get() = t("Cast fehlgeschlagen", "Cast failed")

val Texts.castRescan get() = t("Erneut suchen", "Search again")

val Texts.multiViewResolveFailed get() = t("Stream konnte nicht aufgelöst werden.", "Stream could not be resolved.")

/**
 * Covers streams that need special request headers. The text states that this needs a LAN or Wi-Fi
 * connection on this PC and that none was found.
 */
val Texts.castRelayNoLan get() = t(
    "Dieser Stream braucht besondere Anfrage-Header; dafür ist eine LAN-/WLAN-Verbindung dieses PCs nötig, es wurde aber keine gefunden.",
    "This stream needs special request headers; that requires a LAN/Wi-Fi connection on this PC, but none was found.",
)

/**
 * Covers the case where the Cast device cannot connect back to this PC. The text asks the user to
 * allow incoming connections for ElreDex on the private network.
 */
val Texts.castRelayFirewall get() = t(
    "Das Cast-Gerät erreicht den PC nicht. Bitte in der Firewall eingehende Verbindungen für ElreDex im privaten Netzwerk erlauben.",
    "The Cast device cannot reach this PC. Please allow incoming connections for ElreDex on the private network in your firewall.",
)
