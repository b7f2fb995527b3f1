/*
 * Supplies the German and English UI strings for profiles, the parental-control PIN, category
 * locks and backup, as extension properties and functions on Texts. Each one hands a German text
 * and an English text to t, in that order. Because every property uses a custom getter with no
 * backing field, t is called again on each read. For the replace dialog, call backupExtras first,
 * then pass its first element as extrasDe and its second as extrasEn to backupReplaceText, so that
 * both languages name the same optional sections.
 */
package com.elredex.desktop.ui

/*
 * Texte für Profile, Kindersicherungs-PIN, Kategorie-Sperren und Backup.
 */

// --- Profile -----------------------------------------------------------

val Texts.profilesTitle: String get() = t("Profile", "Profiles")

val Texts.profileActive: String get() = t("aktiv", "active")

val Texts.profileKids: String get() = t("Kinderprofil", "Kids profile")

val Texts.profileName: String get() = t("Name", "Name")

val Texts.profileAdd: String get() = t("Profil anlegen", "Add profile")

val Texts.profileRename: String get() = t("Bearbeiten", "Edit")

val Texts.profileDelete: String get() = t("Löschen", "Delete")

val Texts.profileSwitch: String get() = t("Wechseln", "Switch")

/**
 * Names the favourites and progress that go with the profile, so the user sees what the delete
 * removes.
 */
val Texts.profileDeleteConfirm: String
    get() = t("Profil samt Favoriten und Fortschritt löschen?", "Delete profile including favourites and progress?")

val Texts.profileInvalidName: String get() = t("Bitte einen Namen eingeben.", "Please enter a name.")

val Texts.profileDuplicate: String get() = t("Dieser Name ist bereits vergeben.", "This name is already taken.")

val Texts.profileNotFound: String get() = t("Profil nicht gefunden.", "Profile not found.")

val Texts.profileCannotDeleteDefault: String
    get() = t("Das Standardprofil kann nicht gelöscht werden.", "The default profile cannot be deleted.")

/**
 * Shown when switching away from a kids profile; the PIN it asks for is the one set through the
 * texts below.
 */
val Texts.profilePinNeeded: String
    get() = t(
        "Zum Verlassen des Kinderprofils ist die Eltern-PIN nötig.",
        "The parental PIN is required to leave the kids profile."
    )

// --- Kindersicherungs-PIN ----------------------------------------------

val Texts.parentalTitle: String get() = t("Kindersicherung", "Parental control")

val Texts.pinLabel: String get() = t("PIN", "PIN")

val Texts.pinCurrent: String get() = t("Aktuelle PIN", "Current PIN")

/**
 * The 4–8 digit range appears here and again in pinInvalid, so both texts must change together.
 */
val Texts.pinNew: String get() = t("Neue PIN (4–8 Ziffern)", "New PIN (4–8 digits)")

val Texts.pinRepeat: String get() = t("PIN wiederholen", "Repeat PIN")

val Texts.pinSet: String get() = t("PIN festlegen", "Set PIN")

val Texts.pinChange: String get() = t("PIN ändern", "Change PIN")

val Texts.pinRemove: String get() = t("PIN entfernen", "Remove PIN")

val Texts.pinStatusSet: String get() = t("Eine PIN ist gesetzt.", "A PIN is set.")

val Texts.pinStatusNone: String get() = t("Keine PIN gesetzt.", "No PIN set.")

val Texts.pinInvalid: String get() = t("Die PIN muss aus 4 bis 8 Ziffern bestehen.", "The PIN must have 4 to 8 digits.")

val Texts.pinMismatch: String get() = t("Die PINs stimmen nicht überein.", "The PINs do not match.")

val Texts.pinSaved: String get() = t("PIN gespeichert.", "PIN saved.")

val Texts.pinRemoved: String get() = t("PIN entfernt.", "PIN removed.")

/**
 * remaining is inserted unchanged into both variants; for example, remaining = 2 gives "Wrong PIN.
 * 2 attempts left before lockout."
 */
fun Texts.pinWrong(remaining: Int): String =
    t("Falsche PIN. Noch $remaining Versuche bis zur Sperre.", "Wrong PIN. $remaining attempts left before lockout.")

/**
 * time arrives already formatted and is inserted as is; no date formatting happens here.
 */
fun Texts.pinLockedUntil(time: String): String =
    t("Zu viele Fehlversuche. Gesperrt bis $time.", "Too many attempts. Locked until $time.")

// --- Kategorie-Sperre --------------------------------------------------

val Texts.lockedCategories: String get() = t("Gesperrte Kategorien", "Locked categories")

val Texts.lockedCategoriesHint: String
    get() = t(
        "Gesperrte Kategorien sind in Kinderprofilen in Live-TV, Filmen, Serien und Suche unsichtbar.",
        "Locked categories are invisible in kids profiles in Live TV, Movies, Series and Search."
    )

val Texts.noCategories: String get() = t("Keine Kategorien vorhanden.", "No categories available.")

/**
 * These generic button labels sit in the category section but carry no category wording.
 */
val Texts.confirm: String get() = t("OK", "OK")

val Texts.cancel: String get() = t("Abbrechen", "Cancel")

// --- Backup ------------------------------------------------------------

val Texts.backupTitle: String get() = t("Backup", "Backup")

/**
 * The pieces are joined with +, so each piece but the last must end in a space or the words run
 * together.
 */
val Texts.backupHint: String
    get() = t(
        "Verschlüsseltes Backup (kompatibel zur Android-App) mit Quellen, " +
            "Zugangsdaten, Profilen, Favoriten und Einstellungen. Zusätzlich " +
            "Kindersicherungs-PIN (als Hash), OpenSubtitles-/Trakt-Zugang und " +
            "Wiedergabefortschritt. Nicht enthalten: Inhalte, Catch-up-Fortschritt.",
        "Encrypted backup (compatible with the Android app) with sources, " +
            "credentials, profiles, favourites and settings. Also parental-control " +
            "PIN (as a hash), OpenSubtitles/Trakt access and watch progress. Not " +
            "included: content, catch-up progress."
    )

val Texts.backupExport: String get() = t("Backup exportieren", "Export backup")

val Texts.backupImport: String get() = t("Backup importieren", "Import backup")

val Texts.backupPassword: String get() = t("Passwort", "Password")

val Texts.backupPasswordRepeat: String get() = t("Passwort wiederholen", "Repeat password")

/**
 * The minimum of 8 characters appears only as text here and is written the same in both languages.
 */
val Texts.backupPasswordShort: String
    get() = t("Das Passwort braucht mindestens 8 Zeichen.", "The password needs at least 8 characters.")

val Texts.backupPasswordMismatch: String
    get() = t("Die Passwörter stimmen nicht überein.", "The passwords do not match.")

val Texts.backupExportDialog: String get() = t("Backup speichern", "Save backup")

val Texts.backupImportDialog: String get() = t("Backup auswählen", "Choose backup")

val Texts.backupExported: String get() = t("Backup gespeichert.", "Backup saved.")

val Texts.backupWorking: String get() = t("Bitte warten …", "Please wait …")

val Texts.backupWrongPassword: String get() = t("Falsches Passwort oder beschädigte Datei.", "Wrong password or damaged file.")

val Texts.backupInvalid: String get() = t("Keine gültige ElreDex-Backup-Datei.", "Not a valid ElreDex backup file.")

val Texts.backupUnsupported: String
    get() = t("Backup stammt aus einer neueren App-Version.", "Backup was created by a newer app version.")

val Texts.backupFailed: String get() = t("Vorgang fehlgeschlagen.", "Operation failed.")

/**
 * Use this text when the import failed and the previous state came back; backupRestoreFailed
 * covers a failure without that restore.
 */
val Texts.backupRestoreFailedRolledBack: String
    get() = t(
        "Import fehlgeschlagen, der vorherige Stand wurde wiederhergestellt.",
        "Import failed, the previous state was restored."
    )

val Texts.backupRestoreFailed: String get() = t("Import fehlgeschlagen.", "Import failed.")

val Texts.backupReplaceTitle: String get() = t("Bestehende Daten ersetzen?", "Replace existing data?")

/**
 * [extrasDe]/[extrasEn] sind bereits fertig formatierte Segmente (mit
 * führendem " sowie "/" and ") für die optionalen Backup-Abschnitte
 * (Fortschritt, PIN, OpenSubtitles-/Trakt-Zugang), leer, wenn der
 * jeweilige Abschnitt im Backup fehlt; siehe [backupExtras].
 */
fun Texts.backupReplaceText(
    sources: Int,
    profiles: Int,
    categories: Int,
    favorites: Int,
    extrasDe: String = "",
    extrasEn: String = "",
): String = t(
    "Das Backup enthält $sources Quellen, $profiles Profile, $categories Kategorie-Anpassungen " +
        "und $favorites Favoriten$extrasDe. Aktuelle Quellen, Profile und Einstellungen werden ersetzt.",
    "The backup contains $sources sources, $profiles profiles, $categories category " +
        "customisations and $favorites favourites$extrasEn. Current sources, profiles " +
        "and settings will be replaced."
)

/**
 * Example: progress = 3, pin = true, openSubtitles = false, trakt = true gives " sowie 3
 * Fortschrittseinträge, Kindersicherungs-PIN, Trakt-Zugang" and " and 3 watch progress entries,
 * parental-control PIN, Trakt access". With progress ≤ 0 and all flags false, the result is
 * Pair("", ""). It needs no Texts receiver because it returns both languages at once.
 */
internal fun backupExtras(progress: Int, pin: Boolean, openSubtitles: Boolean, trakt: Boolean): Pair<String, String> {
    // Both lists add their entries under the same conditions and in the same order, so the German
    // and English sentences name matching items.
    val de = buildList {
        // A count of zero or below leaves the progress entry out, the same as a missing section.
        if (progress > 0) add("$progress Fortschrittseinträge")
        if (pin) add("Kindersicherungs-PIN")
        if (openSubtitles) add("OpenSubtitles-Zugang")
        if (trakt) add("Trakt-Zugang")
    }
    val en = buildList {
        if (progress > 0) add("$progress watch progress entries")
        if (pin) add("parental-control PIN")
        if (openSubtitles) add("OpenSubtitles access")
        if (trakt) add("Trakt access")
    }
    // The leading space matters because backupReplaceText appends the segment directly after the
    // favourites count; an empty segment leaves that sentence ending at the count.
    return Pair(if (de.isEmpty()) "" else " sowie ${de.joinToString(", ")}", if (en.isEmpty()) "" else " and ${en.joinToString(", ")}")
}

val Texts.backupReplace: String get() = t("Ersetzen", "Replace")

/**
 * Only exactly 0 selects the short text; any other value, including a negative one, takes the
 * second branch, so failedSyncs = 2 gives "Backup imported, sync failed for 2 sources."
 */
fun Texts.backupImported(failedSyncs: Int): String = if (failedSyncs == 0) {
    t("Backup importiert.", "Backup imported.")
} else {
    t(
        "Backup importiert, bei $failedSyncs Quellen schlug der Abgleich fehl.",
        "Backup imported, sync failed for $failedSyncs sources."
    )
}
