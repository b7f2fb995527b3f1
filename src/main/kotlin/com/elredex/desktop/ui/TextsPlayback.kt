/*
 * Status messages for playback recovery; the two functions insert a progress counter into both
 * wordings.
 */
package com.elredex.desktop.ui

/**
 * With attempt 2 and max 5 the English text reads "Reconnecting (2/5)"; the numbers are printed as
 * passed.
 */
fun Texts.reconnecting(attempt: Int, max: Int): String = t(
    "Verbindung wird wiederhergestellt ($attempt/$max)",
    "Reconnecting ($attempt/$max)",
)

val Texts.reconnectFailed: String get() = t(
    "Verbindung konnte nicht wiederhergestellt werden.",
    "The connection could not be restored.",
)

fun Texts.alternativeDecoding(step: Int, max: Int): String = t(
    "Versuche alternative Dekodierung ($step/$max) …",
    "Trying alternative decoding ($step/$max) …",
)
