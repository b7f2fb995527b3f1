/*
 * Defines the player menu's labels, tooltips and status messages as extension members on Texts.
 * Each member passes a German string first and the English equivalent second to t. Getters run on
 * every access, so each read returns whatever t yields at that moment. The two functions take a
 * value and build the string in both languages before calling t.
 */
package com.elredex.desktop.ui.player

import com.elredex.desktop.ui.Texts

internal val Texts.pmMenu get() = t("Optionen", "Options")
internal val Texts.pmMenuTip get() = t("Player-Optionen (M)", "Player options (M)")
internal val Texts.pmClose get() = t("Schließen", "Close")

internal val Texts.pmAudioDelay get() = t("Audio-Verzögerung", "Audio delay")
/**
 * The 50 ms step is only stated in this text; nothing here enforces it.
 */
internal val Texts.pmAudioDelayTip get() = t(
    "Ton gegenüber dem Bild verschieben (, und . in 50-ms-Schritten)",
    "Shift audio against video (, and . in 50 ms steps)",
)
internal val Texts.pmReset get() = t("Zurücksetzen", "Reset")

internal val Texts.pmSpeed get() = t("Geschwindigkeit", "Speed")
internal val Texts.pmSpeedTip get() = t(
    "Wiedergabegeschwindigkeit ([ langsamer, ] schneller)",
    "Playback speed ([ slower, ] faster)",
)
/**
 * This is a message string, not a flag, so it cannot switch anything off by itself.
 */
internal val Texts.pmSpeedLiveOff get() = t(
    "Bei Live-Sendern nicht verfügbar.",
    "Not available for live channels.",
)

internal val Texts.pmZoom get() = t("Bildmodus", "Picture mode")
internal val Texts.pmZoomTip get() = t("Zoom und Seitenverhältnis (Z wechselt)", "Zoom and aspect ratio (Z cycles)")
internal val Texts.pmZoomFit get() = t("Einpassen", "Fit")
internal val Texts.pmZoomFill get() = t("Füllen (strecken)", "Fill (stretch)")
internal val Texts.pmZoomCrop get() = t("Zoom (zuschneiden)", "Zoom (crop)")

internal val Texts.pmSleep get() = t("Sleep-Timer", "Sleep timer")
internal val Texts.pmSleepTip get() = t(
    "Wiedergabe nach Ablauf pausieren (T wechselt die Stufe)",
    "Pause playback when it runs out (T cycles the step)",
)
/**
 * This has the same strings as tracksNone but is a separate member, so either can change without
 * affecting the other.
 */
internal val Texts.pmSleepOff get() = t("Aus", "Off")
internal val Texts.pmSleepEndOfItem get() = t("Ende der Folge", "End of episode")
/**
 * The number is inserted as it is. A preset such as 90 from SleepTimerState.MINUTES gives "90
 * Min." or "90 min".
 */
internal fun Texts.pmSleepMinutes(minutes: Int) = t("$minutes Min.", "$minutes min")
/**
 * The time is inserted verbatim, so the caller decides its format, such as minutes and seconds.
 */
internal fun Texts.pmSleepRemaining(time: String) = t("Pause in $time", "Pausing in $time")
/**
 * This reads as a running status, while pmSleepEndOfItem is the short option label for the same
 * mode.
 */
internal val Texts.pmSleepAtEndActive get() = t(
    "Pause am Ende der Folge",
    "Pausing at the end of the episode",
)

internal val Texts.pmQuality get() = t("Qualität", "Quality")
internal val Texts.pmQualityAuto get() = t("Automatisch", "Auto")
internal val Texts.pmQualityNone get() = t("Keine Varianten verfügbar.", "No variants available.")

internal val Texts.pmStats get() = t("Statistik", "Statistics")
internal val Texts.pmStatsTip get() = t("Wiedergabe-Info ein/aus (I)", "Toggle playback info (I)")

internal val Texts.pmExternal get() = t("In externem Player öffnen", "Open in external player")
internal val Texts.pmExternalTip get() = t(
    "Stream an einen installierten Player übergeben",
    "Hand the stream to an installed player",
)

internal val Texts.pmOpenSubs get() = t("Untertitel suchen (OpenSubtitles)", "Search subtitles (OpenSubtitles)")
internal val Texts.pmOpenSubsTip get() = t(
    "Untertitel über OpenSubtitles suchen und laden",
    "Search and download subtitles via OpenSubtitles",
)
internal val Texts.pmSubsQuery get() = t("Suchbegriff", "Search term")
internal val Texts.pmSubsSearch get() = t("Suchen", "Search")
/**
 * The settings path is plain text; renaming those screens means editing both strings here.
 */
internal val Texts.pmSubsNoKey get() = t(
    "Kein OpenSubtitles-API-Key hinterlegt. Trage ihn unter Einstellungen → Dienste → OpenSubtitles ein.",
    "No OpenSubtitles API key saved. Enter it under Settings → Services → OpenSubtitles.",
)
internal val Texts.pmSubsNone get() = t("Keine Untertitel gefunden.", "No subtitles found.")
internal val Texts.pmSubsSearching get() = t("Suche läuft …", "Searching …")
internal val Texts.pmSubsFailed get() = t("Suche oder Download fehlgeschlagen.", "Search or download failed.")
internal val Texts.pmSubsLoaded get() = t("Untertitel geladen.", "Subtitle loaded.")
internal val Texts.pmSubsLoading get() = t("Lade Untertitel …", "Downloading subtitle …")

internal val Texts.pmNextChannel get() = t("Nächster Sender", "Next channel")
/**
 * Page Up moves to the next channel, and the German name for that key is "Bild ↑".
 */
internal val Texts.pmNextChannelTip get() = t("Nächster Sender (Bild ↑)", "Next channel (Page Up)")
internal val Texts.pmPrevChannel get() = t("Vorheriger Sender", "Previous channel")
/**
 * Page Down moves to the previous channel, the mirror of pmNextChannelTip.
 */
internal val Texts.pmPrevChannelTip get() = t("Vorheriger Sender (Bild ↓)", "Previous channel (Page Down)")
internal val Texts.pmLastChannel get() = t("Zurück", "Recall")
internal val Texts.pmLastChannelTip get() = t(
    "Zum zuletzt gesehenen Sender (Rücktaste)",
    "Back to the last channel (Backspace)",
)
internal val Texts.pmNowLabel get() = t("Jetzt", "Now")
internal val Texts.pmNextLabel get() = t("Weiter", "Next")
/**
 * This line repeats the keys from the individual tooltips, so a key change must be made in both
 * places.
 */
internal val Texts.pmShortcutsExtra get() = t(
    "M Optionen · Z Bildmodus · [ ] Tempo · , . Audio-Versatz · T Sleep-Timer · Bild ↑/↓ Sender · ⌫ letzter Sender",
    "M options · Z picture mode · [ ] speed · , . audio delay · T sleep timer · PgUp/PgDn channel · ⌫ last channel",
)
internal val Texts.pmChapters get() = t("Kapitel", "Chapters")
/**
 * This is the "Off" entry for the track lists, kept apart from the sleep-timer label.
 */
internal val Texts.tracksNone get() = t("Aus", "Off")
