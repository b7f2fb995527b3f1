/*
 * Provides bilingual UI strings as extension properties and functions on Texts, each passing a
 * German text and then an English text to t. Plain properties use custom getters, so t is called
 * again on every access rather than once. The two list properties likewise build fresh lists each
 * time. The two functions interpolate their arguments into both strings before handing them over.
 */
package com.elredex.desktop.ui

/**
 * Every entry passes German first and English second. A new entry must keep that order or the two
 * languages swap for that key.
 */
val Texts.navHome         get() = t("Start", "Home")
val Texts.homeWelcome     get() = t("Willkommen bei ElreDex", "Welcome to ElreDex")
val Texts.homeContinue    get() = t("Weiterschauen", "Continue watching")

val Texts.homeLiveEvents  get() = t("Live-Events", "Live events")
val Texts.homeFavorites   get() = t("Favoriten", "Favourites")
val Texts.homeNewMovies   get() = t("Neue Filme", "New movies")

val Texts.homeNewSeries   get() = t("Neue Serien", "New series")

val Texts.reminderSet     get() = t("Erinnerung setzen", "Set reminder")
val Texts.reminderRemove  get() = t("Erinnerung entfernen", "Remove reminder")
val Texts.reminderAlreadyStarted get() = t("Die Sendung hat schon begonnen.", "The programme has already started.")

val Texts.reminderOpen    get() = t("Sender öffnen", "Open channel")

/**
 * Both variants are interpolated before t is called. Example: title "News" and channel "One" give
 * "News startet bald auf One" and "News starts soon on One". Empty arguments leave the surrounding
 * words in place.
 */
fun Texts.reminderText(title: String, channel: String) =
    t(
        "$title startet bald auf $channel", "$title starts soon on $channel"
    )

// Gesperrte Kategorien: per PIN für die Sitzung einblenden.
val Texts.stUnlockCategories get() = t("Gesperrte Kategorien anzeigen (PIN)", "Show locked categories (PIN)")
/**
 * Counterpart to stUnlockCategories. The hint below describes the hidden state that both labels
 * switch between, limited to the current session.
 */
val Texts.stRelockCategories get() = t("Gesperrte Kategorien wieder ausblenden", "Hide locked categories again")

val Texts.stLockedHiddenHint get() = t(
    "Gesperrte Kategorien sind ausgeblendet, bis du sie per PIN für diese Sitzung einblendest.",
    "Locked categories are hidden until you reveal them with your PIN for this session."
)

// Quellen-Dialog.
val Texts.sourceEpgOffset  get() = t("EPG-Zeitversatz (Minuten)", "EPG time offset (minutes)")

/**
 * Each language variant is joined from two literals with +, so the first piece must keep its
 * trailing space or two words run together. The property only supplies text and does not inspect
 * any address.
 */
val Texts.sourceCleartextWarning get() = t(
    "Achtung: Diese Adresse nutzt http:// - die Verbindung ist unverschlüsselt und " +
        "Zugangsdaten bzw. Token werden im Klartext übertragen. Nutze https://, falls der Server es unterstützt.",
    "Warning: this address uses http:// - the connection is unencrypted and credentials or " +
        "tokens are sent in plain text. Use https:// if the server supports it."
)

// Bestand der Quelle.
val Texts.sourceStatsLabel get() = t("Bestand", "Content")

/**
 * Counts are inserted unformatted in a fixed order: channels, movies, series, programmes. Example:
 * 12, 3, 0, 450 gives "12 channels · 3 movies · 0 series · 450 programmes". The German variant
 * uses the same order and separator.
 */
fun Texts.sourceStats(channels: Int, movies: Int, series: Int, programs: Int) = t(
    "$channels Sender · $movies Filme · $series Serien · $programs Sendungen",
    "$channels channels · $movies movies · $series series · $programs programmes"
)

// Lokaler Absturzbericht - wird nur auf dem Gerät gespeichert, nie automatisch hochgeladen.
val Texts.crashTitle      get() = t("Letzter Absturzbericht", "Last crash report")
val Texts.crashNone       get() = t("Kein Absturzbericht gespeichert.", "No crash report stored.")
/**
 * Like the cleartext warning, each variant is built from two concatenated literals. The trailing
 * space of the first literal keeps the sentences apart.
 */
val Texts.crashHint       get() = t(
    "Berichte werden nur auf diesem Gerät gespeichert und nie automatisch hochgeladen. " +
        "Prüfe den Inhalt vor dem Teilen.",
    "Reports are stored only on this device and are never uploaded automatically. " +
        "Check the content before sharing it."
)
/**
 * Action labels for the stored report follow. crashDeleted and crashCopied are the matching
 * confirmation messages.
 */
val Texts.crashCopy       get() = t("Kopieren", "Copy")
val Texts.crashSave       get() = t("Als Datei speichern", "Save as file")
val Texts.crashDelete     get() = t("Löschen", "Delete")
val Texts.crashDeleted    get() = t("Absturzbericht gelöscht", "Crash report deleted")
val Texts.crashCopied     get() = t("Absturzbericht kopiert", "Crash report copied")

// Hilfe und Änderungsprotokoll.
val Texts.helpTitle       get() = t("Hilfe", "Help")

val Texts.changelogTitle  get() = t("Änderungsprotokoll", "Changelog")

/**
 * Each entry pairs a question with its answer, and both are passed through t separately, so every
 * Pair holds two results of t. The getter rebuilds the four-element list on every access, in the
 * order written here.
 */
val Texts.helpItems: List<Pair<String, String>>
    get() = listOf(
        t("Wie füge ich Inhalte hinzu?", "How do I add content?") to
            t(
                "ElreDex startet leer. Füge unter Quellen deine eigene M3U-Playlist, Xtream-, Plex-, " +
                    "Jellyfin-, Emby- oder Stremio-Quelle hinzu.",
                "ElreDex starts empty. Add your own M3U playlist, Xtream, Plex, Jellyfin, Emby or Stremio source under Sources."
            ),
        t("Warum ist der TV-Guide leer?", "Why is the TV guide empty?") to
            t(
                "Synchronisiere zuerst die Quelle. Hat die Playlist keine Guide-Adresse, trage beim Bearbeiten " +
                    "der Quelle eine XMLTV-URL ein. Den Zeitversatz stellst du je Quelle oder unter TV-Guide & Abgleich ein.",
                "Synchronize the source first. If the playlist has no guide address, enter an XMLTV URL when editing " +
                    "the source. Adjust the time offset per source or under TV guide & sync."
            ),
        t("Wie funktioniert der Miniplayer?", "How does the mini player work?") to
            t(
                "Nutze den Miniplayer-Button im Player; bei aktivem automatischem Bild-in-Bild öffnet er sich auch beim " +
                    "Minimieren des Fensters.",
                "Use the mini player button in the player; with automatic picture-in-picture it also opens when the window is minimized."
            ),
        t("Wie übertrage ich meine Daten auf ein anderes Gerät?", "How do I move my data to another device?") to
            t(
                "Exportiere unter Speicher & Cache ein verschlüsseltes Backup mit Passwort und importiere es auf dem anderen Gerät.",
                "Under Storage & cache, export an encrypted backup with a password and import it on the other device."
            )
    )

// Veröffentlichte Versionen im Überblick - die volle Historie steht in CHANGELOG.md.
val Texts.changelogItems: List<Pair<String, String>>
    get() = listOf(
        t("Version 2.16.0", "Version 2.16.0") to
            t(
                "LGPL-libmpv für Windows, Lizenzhinweise und Software-Stückliste (SBOM).",
                "LGPL libmpv for Windows, licence notices and software bill of materials (SBOM)."
            ),
        t("Ältere Versionen", "Earlier versions") to
            t("Die vollständige Historie steht im Änderungsprotokoll des Projekts (CHANGELOG.md).",
                "The full history is in the project changelog (CHANGELOG.md).")
    )

// QR-Geräte-Übertragung.
val Texts.qrShare         get() = t("Per QR teilen", "Share via QR")

/**
 * The intro says credentials are left out by default. qrIncludeCredentials is the opt-in label
 * that matches this default.
 */
val Texts.qrIntro         get() = t(
    "Der QR-Code überträgt die Quelle an ein anderes Gerät mit ElreDex. Standardmäßig ohne Zugangsdaten.",
    "The QR code transfers the source to another device running ElreDex. By default without credentials."
)
val Texts.qrIncludeCredentials get() = t(
    "Zugangsdaten einschließen (mit Einmal-Code verschlüsselt)",
    "Include credentials (encrypted with a one-time code)"
)
val Texts.qrCreate        get() = t("QR-Code erzeugen", "Create QR code")
val Texts.qrDone          get() = t("Fertig", "Done")
val Texts.qrError         get() = t("Der QR-Code konnte nicht erzeugt werden.", "The QR code could not be created.")
/**
 * Label and hint for the one-time code. According to qrIncludeCredentials, this code encrypts
 * included credentials, and qrCodeHint asks the user to enter it on the receiving device.
 */
val Texts.qrCodeLabel     get() = t("Einmal-Code", "One-time code")
val Texts.qrCodeHint      get() = t(
    "Gib diesen Code auf dem anderen Gerät ein, wenn danach gefragt wird.",
    "Enter this code on the other device when asked."
)
/**
 * Wording for sources whose address itself carries credentials. Such a source cannot take the
 * default, credential-free sharing described in qrIntro, so only encrypted sharing is offered.
 */
val Texts.qrPlainBlocked  get() = t(
    "Diese Quelle enthält Zugangsdaten in der Adresse; sie kann nur verschlüsselt geteilt werden.",
    "This source has credentials in its address; it can only be shared encrypted."
)
