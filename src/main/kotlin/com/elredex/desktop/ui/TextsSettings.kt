/*
 * Supplies the labels, summaries, option names and status messages for the settings screens, as
 * internal extension properties and functions on Texts, so callers read them as texts.stSave or
 * texts.stDays(3). Almost every member hands a German wording and then an English wording to t,
 * always in that order. Extension properties cannot have a backing field, so each getter builds
 * its value again on every read and nothing is cached or shared. The function members put an
 * argument into both wordings, and some of them choose a singular form for a count of one. The
 * section marker comments only group the members by settings area; no call order is needed.
 */
package com.elredex.desktop.ui

/**
 * The stGroup properties name the broad groups, while the stSection properties below name the
 * smaller sections; nothing in these getters ties a section to a group.
 */
internal val Texts.stGroupGeneral: String get() = t("Allgemein", "General")
internal val Texts.stGroupProfiles: String get() = t("Profile & Jugendschutz", "Profiles & parental controls")
internal val Texts.stGroupIntegrations: String get() = t("Integrationen", "Integrations")
internal val Texts.stGroupStorage: String get() = t("Speicher", "Storage")
internal val Texts.stGroupInfo: String get() = t("Info", "Info")
internal val Texts.stSectionEpgSync: String get() = t("TV-Guide & Abgleich", "TV guide & sync")
internal val Texts.stSectionAppearance: String get() = t("Darstellung", "Appearance")
internal val Texts.stSectionPlayback: String get() = t("Wiedergabe", "Playback")
internal val Texts.stSectionSubtitles: String get() = t("Untertitel", "Subtitles")
internal val Texts.stSectionAdvanced: String get() = t("Erweitert", "Advanced")
internal val Texts.stSectionParental: String get() = t("Kindersicherung", "Parental controls")
internal val Texts.stSectionProfiles: String get() = t("Profile", "Profiles")
/**
 * The section title itself tells the user that these services are optional and free, which matches
 * the later hints asking for the user's own keys.
 */
internal val Texts.stSectionServices: String get() = t("Dienste (optional, kostenlos)", "Services (optional, free)")
internal val Texts.stSectionStorage: String get() = t("Speicher & Cache", "Storage & cache")
internal val Texts.stSectionAbout: String get() = t("Diagnose & Über", "Diagnostics & about")
internal val Texts.stBack: String get() = t("Zurück", "Back")
internal val Texts.stSave: String get() = t("Speichern", "Save")
internal val Texts.stVersion: String get() = t("App-Version", "App version")


/**
 * Its wording fits together with stSyncOff and stEveryHours, which give an off state and an hourly
 * interval as choices.
 */
internal val Texts.stBackgroundSync: String get() = t("Quellen & TV-Guide im Hintergrund aktualisieren", "Update sources & TV guide in the background")
internal val Texts.stSyncOff: String get() = t("Aus", "Off")
/**
 * Only exactly 1 takes the singular: 1L gives "Every hour", and 6L gives "Every 6 hours" in the
 * English wording. Zero and negative values are not treated apart, so 0L becomes "Every 0 hours"
 * and not stSyncOff.
 */
internal fun Texts.stEveryHours(hours: Long): String = if (hours == 1L) t("Jede Stunde", "Every hour") else t("Alle $hours Stunden", "Every $hours hours")
/**
 * The label carries no unit; the offset amount must be formatted by whoever shows the value.
 */
internal val Texts.stEpgOffset: String get() = t("Globaler EPG-Zeitversatz", "Global EPG time offset")
internal val Texts.stEpgKeep: String get() = t("EPG aufbewahren", "Keep EPG")
/**
 * Singular only for n == 1: stDays(1) gives "1 day", and stDays(7) gives "7 days" in English and
 * "7 Tage" in German. stDays(0) gives "0 days".
 */
internal fun Texts.stDays(n: Int): String = if (n == 1) t("1 Tag", "1 day") else t("$n Tage", "$n days")
internal val Texts.stReminders: String get() = t("Sendungs-Erinnerungen", "Programme reminders")
internal val Texts.stRemindersSummary: String get() = t("Benachrichtigung vor Beginn vorgemerkter Sendungen", "Notification before bookmarked programmes start")
/**
 * stReminderLead is a bare label, and stMinutes below can format an amount of minutes to go with
 * it.
 */
internal val Texts.stReminderLead: String get() = t("Vorlaufzeit", "Lead time")
/**
 * This function does not call t, so it returns the same "n min" text whatever the language; it
 * also has no singular case, so 1 gives "1 min".
 */
internal fun Texts.stMinutes(n: Int): String = "$n min"
/**
 * Like stMinutes, this skips t and uses one unit abbreviation for both languages: 30 gives "30 s".
 */
internal fun Texts.stSeconds(n: Int): String = "$n s"
/**
 * This skips t and puts a space before the percent sign, so 80 gives "80 %" in both languages.
 */
internal fun Texts.stPercent(n: Int): String = "$n %"
// ── Appearance

internal val Texts.stTheme: String get() = t("Design", "Theme")
/**
 * Together with stThemeLight, stThemeDark and stThemeOled, this gives the four theme option names.
 */
internal val Texts.stThemeSystem: String get() = t("System", "System")
internal val Texts.stThemeLight: String get() = t("Hell", "Light")
internal val Texts.stThemeDark: String get() = t("Dunkel", "Dark")
/**
 * This is the only theme option that does not go through t, since "OLED" is the same in both
 * languages.
 */
internal val Texts.stThemeOled: String get() = "OLED"
internal val Texts.stGlass: String get() = t("Glaseffekte", "Glass effects")
/**
 * The two arguments span several lines only because they are long; t still gets exactly two
 * strings, the German one first.
 */
internal val Texts.stGlassSummary: String get() = t(
    "Hintergrundunschärfe für Leisten und Overlays; schwache Geräte nutzen automatisch eine deckende Fläche",
    "Background blur for bars and overlays; weak devices automatically use a solid surface",
)
internal val Texts.stSeekStep: String get() = t("Spulschritt", "Seek step")
/**
 * Each wording gives its own example language code, de in German and en in English, so the example
 * matches the reader's language.
 */
internal val Texts.stPreferredAudio: String get() = t("Bevorzugte Tonspur (z. B. de)", "Preferred audio track (e.g. en)")
internal val Texts.stPreferredSubtitles: String get() = t("Bevorzugte Untertitel (z. B. de)", "Preferred subtitles (e.g. en)")
/**
 * Both arguments are the same because the feature name is kept untranslated.
 */
internal val Texts.stSmartReconnect: String get() = t("Smart Reconnect", "Smart Reconnect")
internal val Texts.stSmartReconnectSummary: String get() = t(
    "Live-Streams bei Verbindungsabbrüchen automatisch neu verbinden",
    "Automatically reconnect live streams after connection drops",
)
internal val Texts.stMaxReconnects: String get() = t("Max. Reconnect-Versuche", "Max. reconnect attempts")
// ── Subtitles

internal val Texts.stSubtitlesEnabled: String get() = t("Untertitel standardmäßig zeigen", "Show subtitles by default")
/**
 * This goes with stSubtitlesEnabled and explains that subtitles turn on only when a track is
 * present.
 */
internal val Texts.stSubtitlesEnabledSummary: String get() = t("Untertitel automatisch einschalten, wenn vorhanden", "Turn on subtitles automatically when available")
internal val Texts.stSubtitleSize: String get() = t("Textgröße", "Text size")
internal val Texts.stSubtitleBackground: String get() = t("Hintergrund", "Background")
/**
 * stSubtitleBgNone, stSubtitleBgSemi and stSubtitleBgSolid are the three names for the
 * stSubtitleBackground choices, from no background to an opaque one.
 */
internal val Texts.stSubtitleBgNone: String get() = t("Keiner", "None")
internal val Texts.stSubtitleBgSemi: String get() = t("Halbtransparent", "Semi-transparent")
internal val Texts.stSubtitleBgSolid: String get() = t("Deckend", "Solid")
internal val Texts.stSubtitleOutline: String get() = t("Kontur", "Outline")
internal val Texts.stSubtitleOutlineSummary: String get() = t(
    "Dunkler Rand um die Buchstaben für bessere Lesbarkeit",
    "Dark edge around the letters for better readability",
)
/**
 * The summary states that this switch shows the advanced playback options, among them the decoder
 * and buffer settings further down.
 */
internal val Texts.stExpertMode: String get() = t("Expertenmodus", "Expert mode")
internal val Texts.stExpertModeSummary: String get() = t(
    "Fortgeschrittene Wiedergabe-Optionen anzeigen",
    "Show advanced playback options",
)
// ── Advanced

internal val Texts.stExpertHint: String get() = t(
    "Die Standardwerte passen für die meisten Geräte. Ändere erweiterte Optionen nur bei Wiedergabeproblemen.",
    "The defaults suit most devices. Only change advanced options if playback causes problems.",
)
internal val Texts.stDecoder: String get() = t("Decoder", "Decoder")
/**
 * These three are the decoder choices: prefer hardware, hardware only, and prefer software.
 */
internal val Texts.stDecoderHwPreferred: String get() = t("Hardware bevorzugt", "Prefer hardware")
internal val Texts.stDecoderHwOnly: String get() = t("Nur Hardware", "Hardware only")
internal val Texts.stDecoderSwPreferred: String get() = t("Software bevorzugt", "Prefer software")
/**
 * The unit is already written in the label, so a value shown next to it needs no suffix.
 */
internal val Texts.stBuffer: String get() = t("Puffer (Sekunden)", "Buffer (seconds)")
// ── Services

internal val Texts.stOpenSubtitlesConfigured: String get() = t("Eigener API-Key hinterlegt", "Your own API key is stored")
/**
 * Together with stOpenSubtitlesConfigured, this gives two status lines, one for a stored key and
 * one for a missing key.
 */
internal val Texts.stOpenSubtitlesMissing: String get() = t("Eigenen kostenlosen API-Key eintragen", "Enter your own free API key")
/**
 * The hint says the key alone is enough and that username and password are needed only for
 * downloads; the optional labels below repeat that.
 */
internal val Texts.stOpenSubtitlesHint: String get() = t(
    "Lege kostenlos einen Account und einen API-Consumer auf opensubtitles.com an und trage deinen eigenen Key ein. Benutzername/Passwort sind nur für Downloads nötig.",
    "Create a free account and an API consumer on opensubtitles.com and enter your own key. Username/password are only required for downloads.",
)
internal val Texts.stOpenSubtitlesKey: String get() = t("API-Key", "API key")
internal val Texts.stOpenSubtitlesUser: String get() = t("Benutzername (optional)", "Username (optional)")
internal val Texts.stOpenSubtitlesPassword: String get() = t("Passwort (optional)", "Password (optional)")
/**
 * Its wording promises that saving empty fields removes what is stored; stMsgOpenSubtitlesRemoved
 * and stMsgOpenSubtitlesSaved are the two results it points to.
 */
internal val Texts.stCredentialsClearHint: String get() = t(
    "Leer speichern entfernt die hinterlegten Daten.",
    "Saving empty fields removes the stored data.",
)
internal val Texts.stMsgOpenSubtitlesRemoved: String get() = t("OpenSubtitles-Zugang entfernt", "OpenSubtitles access removed")
internal val Texts.stMsgOpenSubtitlesSaved: String get() = t("OpenSubtitles-Zugang gespeichert", "OpenSubtitles access saved")
/**
 * stTraktConnected, stTraktConfigured and stTraktMissing describe three states, from fully
 * connected, to app data stored but not connected, to nothing entered.
 */
internal val Texts.stTraktConnected: String get() = t("Verbunden – Fortschritt wird synchronisiert", "Connected – progress is being synced")
internal val Texts.stTraktConfigured: String get() = t("App-Daten hinterlegt, noch nicht verbunden", "App data stored, not connected yet")
internal val Texts.stTraktMissing: String get() = t("Eigene Trakt-App (Client-ID/Secret) eintragen", "Enter your own Trakt app (client ID/secret)")
/**
 * The redirect URI inside both wordings is a literal value the user must copy exactly, so it is
 * the same in each language and should not be translated.
 */
internal val Texts.stTraktSetupHint: String get() = t(
    "Erstelle unter trakt.tv/oauth/applications eine eigene App (Redirect-URI: urn:ietf:wg:oauth:2.0:oob) und trage Client-ID und Secret ein.",
    "Create your own app at trakt.tv/oauth/applications (redirect URI: urn:ietf:wg:oauth:2.0:oob) and enter the client ID and secret.",
)
internal val Texts.stTraktClientId: String get() = t("Client-ID", "Client ID")
internal val Texts.stTraktClientSecret: String get() = t("Client-Secret", "Client secret")
/**
 * This is kept apart from the generic stSave, so the button names what gets saved.
 */
internal val Texts.stTraktSaveClient: String get() = t("App-Daten speichern", "Save app data")
internal val Texts.stMsgTraktClientSaved: String get() = t("Trakt-App-Daten gespeichert", "Trakt app data saved")

internal val Texts.stOfflineDownloads: String get() = t("Offline-Downloads", "Offline downloads")
internal val Texts.stOfflineDownloadsSummary: String get() = t("Heruntergeladene Filme und Episoden verwalten", "Manage downloaded movies and episodes")
internal val Texts.stDownloadsFolder: String get() = t("Download-Ordner öffnen", "Open downloads folder")
// ── Storage

internal val Texts.stClearImageCache: String get() = t("Bild-Cache leeren", "Clear image cache")
internal val Texts.stClearImageCacheSummary: String get() = t("Senderlogos und Poster neu laden", "Reload channel logos and posters")
internal val Texts.stClearEpg: String get() = t("EPG-Daten löschen", "Delete EPG data")
/**
 * Both this summary and stMsgEpgCleared tell the user that the cleared programme data comes back
 * on the next sync.
 */
internal val Texts.stClearEpgSummary: String get() = t("Programmdaten werden beim nächsten Sync neu geladen", "Programme data will be reloaded on the next sync")
internal val Texts.stMsgImageCacheCleared: String get() = t("Bild-Cache geleert", "Image cache cleared")
internal val Texts.stMsgEpgCleared: String get() = t("EPG-Daten gelöscht – sie werden bei der nächsten Synchronisierung neu geladen", "EPG data deleted – it will be reloaded on the next sync")
// ── Sources

internal val Texts.stSectionSources: String get() = t("Playlists & Quellen", "Playlists & sources")
/**
 * This is the placeholder for an empty source list, and stAddSourceTypes lists the kinds of source
 * that can be added.
 */
internal val Texts.stSourcesEmpty: String get() = t("Noch keine Quellen", "No sources yet")
/**
 * The source type names are the same in both languages; only the joining word changes between the
 * two.
 */
internal val Texts.stAddSourceTypes: String get() = t("M3U, Xtream Codes, Plex, Jellyfin, Emby oder Stremio", "M3U, Xtream Codes, Plex, Jellyfin, Emby or Stremio")
internal val Texts.stSyncAll: String get() = t("Alle synchronisieren", "Sync all")
internal val Texts.stSyncAllStarted: String get() = t("Abgleich gestartet", "Sync started")
internal val Texts.stManageCategories: String get() = t("Kategorien verwalten", "Manage categories")
/**
 * The summary lists the four actions, and they match stRename, stMoveUp, stMoveDown, stHide and
 * stLock below.
 */
internal val Texts.stManageCategoriesSummary: String get() = t("Umbenennen, sortieren, ausblenden, sperren", "Rename, sort, hide, lock")
internal val Texts.stHideLockedCategories: String get() = t("Gesperrte Kategorien ausblenden", "Hide locked categories")
internal val Texts.stRename: String get() = t("Umbenennen", "Rename")
internal val Texts.stCategoryName: String get() = t("Name", "Name")
internal val Texts.stMoveUp: String get() = t("Nach oben", "Move up")
internal val Texts.stMoveDown: String get() = t("Nach unten", "Move down")
internal val Texts.stHide: String get() = t("Ausblenden", "Hide")
internal val Texts.stLock: String get() = t("Sperren", "Lock")
/**
 * According to its wording, locking categories needs a parental-controls PIN to be set first, and
 * stPinPrompt asks for that PIN before locks change.
 */
internal val Texts.stPinNeededForLock: String get() = t(
    "Zum Sperren zuerst unter Kindersicherung eine PIN festlegen.",
    "Set a PIN under Parental controls first to lock categories.",
)
internal val Texts.stPinPrompt: String get() = t("PIN eingeben, um Sperren zu ändern", "Enter the PIN to change locks")
internal val Texts.stTraktConnect: String get() = t("Verbinden", "Connect")
internal val Texts.stTraktDisconnect: String get() = t("Trennen", "Disconnect")
/**
 * The url argument goes unchanged into both wordings; the code shown next to it is supplied
 * elsewhere, and stTraktCopyCode and stTraktOpenBrowser label the actions for it.
 */
internal fun Texts.stTraktOpenUrl(url: String): String = t(
    "Öffne $url auf einem beliebigen Gerät und gib diesen Code ein:",
    "Open $url on any device and enter this code:",
)
internal val Texts.stTraktOpenBrowser: String get() = t("Im Browser öffnen", "Open in browser")
internal val Texts.stTraktCopyCode: String get() = t("Code kopieren", "Copy code")
internal val Texts.stMsgTraktConnected: String get() = t("Mit Trakt verbunden", "Connected to Trakt")
internal val Texts.stNightMode: String get() = t("Nachtmodus", "Night mode")
/**
 * The summary notes that the loudness levelling does not apply when audio passthrough is in use.
 */
internal val Texts.stNightModeSummary: String get() = t(
    "Gleicht die Lautstärke an: leise Dialoge lauter, laute Szenen leiser (nicht bei Audio-Passthrough)",
    "Evens out loudness: quiet dialogue louder, loud scenes softer (not with audio passthrough)",
)
internal val Texts.stFrameRate: String get() = t("Bildwiederholrate anpassen", "Match refresh rate")
/**
 * This has the same wording as stSyncOff, but it stays a separate property so either can change
 * without affecting the other.
 */
internal val Texts.stFrameRateOff: String get() = t("Aus", "Off")
internal val Texts.stFrameRateSeamless: String get() = t("Nur ohne Unterbrechung", "Only if seamless")
/**
 * The three frame-rate options go from Off, to only when seamless, to always, where only the last
 * switches the display mode.
 */
internal val Texts.stFrameRateAlways: String get() = t(
    "Immer (Display-Modus wechseln, z. B. TV)",
    "Always (switch display mode, e.g. TV)",
)
internal val Texts.stFrameRateDesktopHint: String get() = t(
    "Desktop: gleicht die Bildrate weich an den Bildschirm an",
    "Desktop: smoothly matches the frame rate to the screen",
)
internal val Texts.stBackgroundPlayback: String get() = t("Hintergrundwiedergabe", "Background playback")
/**
 * The summary gives both states: on keeps the audio playing when the window is minimized, and off
 * pauses playback.
 */
internal val Texts.stBackgroundPlaybackSummary: String get() = t(
    "Desktop: Ton läuft weiter, wenn das Fenster minimiert wird; aus = Wiedergabe pausiert",
    "Desktop: audio keeps playing when the window is minimized; off = playback pauses",
)
internal val Texts.stAutoPip: String get() = t("Bild-in-Bild automatisch", "Automatic picture-in-picture")
internal val Texts.stAutoPipSummary: String get() = t(
    "Desktop: beim Minimieren während der Wiedergabe den Miniplayer öffnen",
    "Desktop: open the mini player when minimizing during playback",
)
internal val Texts.stDynamicColor: String get() = t("Dynamische Farben", "Dynamic colors")
/**
 * Like stTunnelingReason and stWifiOnlyReason, this wording begins with a desktop note that
 * explains how the setting works on desktop.
 */
internal val Texts.stDynamicColorReason: String get() = t(
    "Desktop: Farben aus dem Systemakzent (Windows, GNOME, KDE)",
    "Desktop: colors from the system accent (Windows, GNOME, KDE)",
)
internal val Texts.stTunneling: String get() = t("Tunneling (4K HDR / Dolby Vision)", "Tunneling (4K HDR / Dolby Vision)")
internal val Texts.stTunnelingReason: String get() = t(
    "Desktop: direkter Hardware-Pfad mit allen verfügbaren Decodern (bei Bildfehlern ausschalten)",
    "Desktop: direct hardware path with all available decoders (turn off if you see glitches)",
)
internal val Texts.stWifiOnly: String get() = t("Nur im WLAN", "Wi-Fi only")
internal val Texts.stWifiOnlyReason: String get() = t(
    "Desktop: Hintergrund-Abgleich nicht über getaktete Verbindungen",
    "Desktop: no background sync on metered connections",
)
internal val Texts.stDefaultUserAgent: String get() = t("Standard-User-Agent", "Default user agent")
/**
 * Each wording is two literals joined with +; the space at the end of the first literal keeps the
 * two sentences apart, so removing it would run them together.
 */
internal val Texts.stDefaultUserAgentSummary: String get() = t(
    "Gilt für Streams, Downloads und Aufnahmen von Quellen ohne eigenen User-Agent. " +
        "Mehrere Einträge bilden eine Ersatzkette: Lehnt der Server den ersten ab (HTTP 401/403), wird der nächste versucht.",
    "Used for streams, downloads and recordings of sources without their own user agent. " +
        "Several entries form a fallback chain: if the server rejects the first (HTTP 401/403), the next one is tried.",
)
/**
 * uaDefault names the built-in entry of the user agent list, and uaReset and uaDone label the
 * actions of the editor.
 */
internal val Texts.uaDefault: String get() = t("ElreDex-Standard", "ElreDex default")
internal val Texts.uaReset: String get() = t("Zurücksetzen", "Reset")
internal val Texts.uaDone: String get() = t("Fertig", "Done")
/**
 * This repeats the fallback-chain rule from stDefaultUserAgentSummary in shorter form: the order
 * of the list is the order in which entries are tried.
 */
internal val Texts.uaOrderHint: String get() = t(
    "Reihenfolge = Ersatzkette: Lehnt der Server den ersten Eintrag ab, wird der nächste versucht.",
    "Order = fallback sequence: the next entry is tried if the server rejects the first.",
)
internal val Texts.uaCustom: String get() = t("Eigener Wert", "Custom value")
internal val Texts.uaAdd: String get() = t("Hinzufügen", "Add")
/**
 * The name goes in at a different place in each language: with name "A", English gives "Move A up"
 * and German gives "A nach oben".
 */
internal fun Texts.uaMoveUp(name: String): String = t("$name nach oben", "Move $name up")
internal fun Texts.uaMoveDown(name: String): String = t("$name nach unten", "Move $name down")
/**
 * As with the move wordings, German puts the name first: "A entfernen" against "Remove A".
 */
internal fun Texts.uaRemove(name: String): String = t("$name entfernen", "Remove $name")
/** Shown in the category unlock dialog when the entered PIN does not match. */
internal val Texts.pinIncorrect: String get() = t("Falsche PIN", "Incorrect PIN")
/** Fallback for a settings action that failed without a message of its own. */
internal val Texts.settingsError: String get() = t("Ein Fehler ist aufgetreten", "Something went wrong")
