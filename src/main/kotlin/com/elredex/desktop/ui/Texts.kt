/*
 * Holds every user-facing string of the desktop UI, with the language fixed once when a Texts
 * instance is built. Each plain property is an eager val that is resolved through t while the
 * object is constructed, so it keeps that language for the life of the instance. syncRunning and
 * syncDone instead build their text at each call, putting arguments into both language variants
 * before t picks one. Changing the default locale after construction has no effect on an existing
 * instance; a new Texts is needed.
 */
package com.elredex.desktop.ui

import java.util.Locale

/**
 * UI strings in German or English. German is used when the default locale's
 * language is German, English otherwise.
 */
class Texts(val de: Boolean = Locale.getDefault().language == "de") {

    /**
     * Both arguments are already-built strings, so both variants are evaluated every time and only
     * the selection depends on de. For example, Texts(de = false).t("Filme", "Movies") returns
     * "Movies".
     */
    fun t(german: String, english: String): String = if (de) german else english

    /**
     * This value is not routed through t, so it reads the same in both languages. The same applies
     * to live further down.
     */
    val appTitle = "ElreDex"

    // ---- Navigation ----
    val navLive = t("Live-TV", "Live TV")
    /**
     * All vals below run in declaration order during construction. They can call t safely because
     * de is a constructor property and is assigned before any of them.
     */
    val navMovies = t("Filme", "Movies")
    val navSeries = t("Serien", "Series")
    val navSearch = t("Suche", "Search")
    val navGuide = t("TV-Guide", "TV guide")
    val navSources = t("Quellen", "Sources")
    val navSettings = t("Einstellungen", "Settings")

    // ---- Empty states ----
    val emptyNoSources = t(
        "Noch keine Quelle. Füge unter „Quellen“ eine M3U-Playlist, Xtream, Plex, Jellyfin, Emby oder Stremio hinzu.",
        "No source yet. Add an M3U playlist, Xtream, Plex, Jellyfin, Emby or Stremio under “Sources”."
    )
    val emptyCategory = t("Keine Einträge in dieser Kategorie.", "No entries in this category.")

    // ---- Library ----
    val allChannels = t("Alle Sender", "All channels")
    val favorites = t("Favoriten", "Favourites")
    val recentlyAdded = t("Neu hinzugefügt", "Recently added")
    val filter = t("Filtern …", "Filter …")

    // ---- Guide ----
    val nowPlaying = t("Läuft gerade", "Now")
    val upNext = t("Danach", "Next")
    val noEpg = t("Kein Programm verfügbar", "No programme information")
    val addFavorite = t("Zu Favoriten", "Add to favourites")
    val removeFavorite = t("Aus Favoriten entfernen", "Remove from favourites")
    val play = t("Abspielen", "Play")
    val resume = t("Fortsetzen", "Resume")
    val back = t("Zurück", "Back")
    val season = t("Staffel", "Season")
    val episodesLoading = t("Episoden werden geladen …", "Loading episodes …")
    val episodesFailed = t("Episoden konnten nicht geladen werden.", "Episodes could not be loaded.")

    // ---- Search ----
    val searchHint = t("Sender, Sendungen, Filme und Serien durchsuchen", "Search channels, programmes, movies and series")
    val searchNothing = t("Keine Treffer.", "No results.")
    /**
     * channels and programs have the same wording as phaseChannels and the counts in syncDone, but
     * they are separate properties. Editing one leaves the others unchanged.
     */
    val channels = t("Sender", "Channels")
    val programs = t("Sendungen", "Programmes")

    // ---- Sources ----
    val addSource = t("Quelle hinzufügen", "Add source")
    val editSource = t("Quelle bearbeiten", "Edit source")
    val sourceType = t("Typ", "Type")
    val sourceName = t("Name", "Name")
    val sourceUrl = t("Adresse (URL oder Datei)", "Address (URL or file)")
    val sourceUrlServer = t("Server-Adresse", "Server address")
    val username = t("Benutzername", "Username")
    val password = t("Passwort", "Password")
    val plexToken = t("Plex-Token", "Plex token")
    val epgUrl = t("EPG-URL (optional)", "EPG URL (optional)")
    val userAgent = t("User-Agent (optional)", "User agent (optional)")
    val chooseFile = t("Datei wählen …", "Choose file …")
    val testConnection = t("Verbindung testen", "Test connection")
    val connectionOk = t("Verbindung erfolgreich", "Connection successful")
    val connectionFailed = t("Verbindung fehlgeschlagen", "Connection failed")
    val save = t("Speichern", "Save")
    val cancel = t("Abbrechen", "Cancel")
    val delete = t("Löschen", "Delete")
    val syncNow = t("Jetzt abgleichen", "Sync now")
    val lastSynced = t("Zuletzt abgeglichen", "Last synced")
    val neverSynced = t("Noch nicht abgeglichen", "Not synced yet")
    val deleteConfirm = t("Quelle und alle Inhalte löschen?", "Delete source and all its content?")
    val passwordKept = t(
        "Leer lassen, um das gespeicherte Passwort zu behalten",
        "Leave empty to keep the stored password"
    )
    /**
     * The name is inserted inside typographic quotes that differ per language, and phase is
     * inserted as given. For example, syncRunning("Home", phaseChannels) on an English instance
     * gives Syncing “Home”: Channels.
     */
    fun syncRunning(name: String, phase: String): String =
        t("Gleiche „$name“ ab: $phase", "Syncing “$name”: $phase")
    /**
     * The Int parameters channels and programs shadow the same-named String properties of this
     * class, so the template prints the counts. Counts are inserted without plural handling. For
     * example, syncDone(120, 40, 1, 3000) gives "Sync finished: 120 channels, 40 movies, 1 series,
     * 3000 programmes", and a count of 1 channels would still read "1 channels".
     */
    fun syncDone(channels: Int, movies: Int, series: Int, programs: Int): String =
        t(
            "Abgleich fertig: $channels Sender, $movies Filme, $series Serien, $programs Sendungen",
            "Sync finished: $channels channels, $movies movies, $series series, $programs programmes"
        )

    // Sync phases
    val phaseConnecting = t("Verbinden", "Connecting")
    val phaseChannels = t("Sender", "Channels")
    val phaseMovies = t("Filme", "Movies")
    val phaseSeries = t("Serien", "Series")
    /**
     * Both arguments are the same here, so the result does not depend on de. It still goes through
     * t, unlike appTitle and live.
     */
    val phaseEpg = t("EPG", "EPG")
    val phaseCleanup = t("Aufräumen", "Cleaning up")

    // ---- Settings ----
    val renderMode = t("Video-Ausgabe", "Video output")
    val renderSoftware = t("Kompatibel (Software)", "Compatible (software)")
    val renderNative = t("Grafikkarte (empfohlen)", "Graphics card (recommended)")
    val renderHint = t(
        "„Grafikkarte“ nutzt die GPU (D3D11) und entlastet den Prozessor. „Kompatibel“ funktioniert überall und zeigt die Steuerung über dem Bild.",
        "“Graphics card” uses the GPU (D3D11) and reduces CPU load. “Compatible” works everywhere and shows controls on top of the picture."
    )
    val privacy = t("Datenschutz", "Privacy")
    val about = t("Über", "About")
    val licenses = t("Open-Source-Lizenzen", "Open-source licenses")
    val licensesBack = t("Zurück zu „Über“", "Back to About")
    val licensesNote = t(
        "Hinweise zu Drittkomponenten (u. a. libmpv unter GPL, JNA, Kotlin, Compose) und die Lizenztexte. Exakte Versionen stehen in der SBOM des Releases.",
        "Notices for third-party components (including libmpv under GPL, JNA, Kotlin, Compose) and the license texts. Exact versions are listed in the release SBOM."
    )
    val licensesMissing = t("Dieser Text ist in diesem Paket nicht enthalten.", "This text is not included in this package.")
    val aboutText = t(
        "ElreDex für Windows – kostenlos, ohne Werbung und ohne Tracking. Bring deine eigenen Inhalte mit.",
        "ElreDex for Windows – free, no ads, no tracking. Bring your own content."
    )
    val dataFolder = t("Datenordner", "Data folder")
    val libMissing = t("libmpv wurde nicht gefunden. Bitte die App neu installieren.", "libmpv was not found. Please reinstall the app.")
    val playbackUnavailable = t("Diese Wiedergabe ist nicht verfügbar (Zugangsdaten oder Adresse fehlen).", "This stream is not available (credentials or address missing).")

    // ---- Player ----
    val audio = t("Ton", "Audio")
    val subtitles = t("Untertitel", "Subtitles")
    val fullscreen = t("Vollbild", "Full screen")
    val exitFullscreen = t("Vollbild beenden", "Exit full screen")
    val close = t("Schließen", "Close")
    /**
     * This is a plain literal, so both languages show the same text.
     */
    val live = "LIVE"
    /**
     * These key hints are only display text and bind no keys themselves. If the player's key
     * handling changes, both language variants must be edited to match.
     */
    val shortcuts = t(
        "Leertaste Pause · ←/→ 10 s · ↑/↓ Lautstärke · F Vollbild · A Ton · S Untertitel · Esc zurück",
        "Space pause · ←/→ 10 s · ↑/↓ volume · F full screen · A audio · S subtitles · Esc back"
    )
}
