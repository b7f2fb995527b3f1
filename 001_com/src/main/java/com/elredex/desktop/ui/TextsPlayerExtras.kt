/*
 * Labels for the mini player, the multi-view tile grid and the Cast dialog, built as Texts
 * extension getters that pass a German and an English wording to t. Most are fixed pairs;
 * castButton alone skips t and returns a single literal.
 */
package com.elredex.desktop.ui

val Texts.miniPlayer: String get() = t("Miniplayer", "Mini player")
val Texts.expand: String get() = t("Vergrößern", "Expand")
val Texts.multiView: String get() = t("Multi-View", "Multi-view")
/**
 * The hint names the keys 1 to 4 for choosing tiles, so the text ties itself to four tiles; keep
 * it in step with the grid if the tile count changes.
 */
val Texts.multiViewHint: String get() = t(
    "Klick: Ton wählen · Doppelklick oder Enter: maximieren · 1–4: Kachel wählen · Esc: zurück",
    "Click: pick audio · double-click or Enter: maximise · 1–4: select tile · Esc: back",
)
val Texts.addChannel: String get() = t("Sender hinzufügen", "Add channel")
val Texts.replaceChannel: String get() = t("Sender ersetzen", "Replace channel")
val Texts.removeChannel: String get() = t("Entfernen", "Remove")
val Texts.chooseChannel: String get() = t("Sender wählen", "Choose channel")
val Texts.noChannelsFound: String get() = t("Keine Sender gefunden.", "No channels found.")

val Texts.castTitle: String get() = t("Auf Gerät übertragen", "Cast to device")
val Texts.castButton: String get() = "Cast" // Same label in both languages
val Texts.castSearching: String get() = t("Suche Cast-Geräte im lokalen Netz …", "Searching for Cast devices on the local network …")
val Texts.castNoDevices: String get() = t("Keine Geräte gefunden.", "No devices found.")
/**
 * Shown next to the device list to warn that the receiver fetches the stream address itself, so an
 * address reachable only from this PC will not play on the device.
 */
val Texts.castReachableHint: String get() = t(
    "Hinweis: Das Cast-Gerät lädt den Stream selbst. Die Stream-Adresse muss für das Gerät erreichbar sein (gleiches Netz, kein lokaler Zugang nur für diesen PC).",
    "Note: the Cast device fetches the stream itself. The stream address must be reachable from the device (same network, not local to this PC only).",
)
val Texts.castConnectedTo: String get() = t("Verbunden mit", "Connected to")
val Texts.castStop: String get() = t("Übertragung beenden", "Stop casting")
val Texts.castFailed: String get() = t("Cast fehlgeschlagen", "Cast failed")
val Texts.castRescan: String get() = t("Erneut suchen", "Search again")
/**
 * It sits among the Cast labels but its name ties it to multi-view, and the wording does not say
 * which stream failed.
 */
val Texts.multiViewResolveFailed: String get() = t("Stream konnte nicht aufgelöst werden.", "Stream could not be resolved.")
