/*
 * Labels for the programme guide, each a Texts getter passing German, then English wording to t.
 */
package com.elredex.desktop.ui

val Texts.epgNow: String get() = t("Jetzt", "Now")
/**
 * Repeats the pair used by playAction as a separate getter, so rewording one leaves the other
 * unchanged.
 */
val Texts.epgPlay: String get() = t("Abspielen", "Play")
val Texts.epgClose: String get() = t("Schließen", "Close")
val Texts.epgNoDescription: String get() = t("Keine Beschreibung verfügbar.", "No description available.")
val Texts.epgNoProgram: String get() = t("Keine Programmdaten", "No programme data")
val Texts.epgNotAiring: String get() = t("Nur laufende Sendungen können abgespielt werden.", "Only running programmes can be played.")
val Texts.epgNoChannels: String get() = t("Keine Sender für den EPG.", "No channels for the guide.")
