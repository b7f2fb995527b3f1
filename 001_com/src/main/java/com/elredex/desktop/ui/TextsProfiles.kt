/*
 * Extends Texts with the interface strings for profiles, the parental PIN, locked categories and
 * backup, each given as a German wording followed by its English counterpart and passed to t. The
 * properties are computed getters, so every read calls t again and nothing is stored. The
 * functions take counts or a time string and build them into both wordings before t receives them,
 * which means callers format those values first. backupImported is the only entry that chooses
 * between two pairs of wordings, depending on its argument.
 */
package com.elredex.desktop.ui

// ── Profile ────────────────────────────────────────────────────────────
val Texts.profilesTitle: String get() = t("Profile", "Profiles")
val Texts.profileActive: String get() = t("aktiv", "active")
val Texts.profileKids: String get() = t("Kinderprofil", "Kids profile")
val Texts.profileName: String get() = t("Name", "Name")
val Texts.profileAdd: String get() = t("Profil anlegen", "Add profile")
val Texts.profileRename: String get() = t("Bearbeiten", "Edit")
val Texts.profileDelete: String get() = t("Löschen", "Delete")
val Texts.profileSwitch: String get() = t("Wechseln", "Switch")
val Texts.profileDeleteConfirm: String get() = t("Profil samt Favoriten und Fortschritt löschen?", "Delete profile including favourites and progress?")
val Texts.profileInvalidName: String get() = t("Bitte einen Namen eingeben.", "Please enter a name.")
val Texts.profileDuplicate: String get() = t("Dieser Name ist bereits vergeben.", "This name is already taken.")
val Texts.profileNotFound: String get() = t("Profil nicht gefunden.", "Profile not found.")
val Texts.profileCannotDeleteDefault: String get() = t("Das Standardprofil kann nicht gelöscht werden.", "The default profile cannot be deleted.")
val Texts.profilePinNeeded: String get() = t(
    "Zum Verlassen des Kinderprofils ist die Eltern-PIN nötig.",
    "The parental PIN is required to leave the kids profile.",
)

// ── Kindersicherung / PIN ──────────────────────────────────────────────
val Texts.parentalTitle: String get() = t("Kindersicherung", "Parental control")
val Texts.pinLabel: String get() = t("PIN", "PIN")
val Texts.pinCurrent: String get() = t("Aktuelle PIN", "Current PIN")
/**
 * The 4–8 digit range is written here and again in pinInvalid, so both wordings need to change
 * together.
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
 * remaining goes into both wordings as given, so pinWrong(3) produces "Wrong PIN. 3 attempts left
 * before lockout." in the English text.
 */
fun Texts.pinWrong(remaining: Int): String = t(
    "Falsche PIN. Noch $remaining Versuche bis zur Sperre.",
    "Wrong PIN. $remaining attempts left before lockout.",
)

/**
 * time is inserted verbatim, so the caller decides its format; pinLockedUntil("14:30") gives "Too
 * many attempts. Locked until 14:30." in English.
 */
fun Texts.pinLockedUntil(time: String): String = t(
    "Zu viele Fehlversuche. Gesperrt bis $time.",
    "Too many attempts. Locked until $time.",
)

// ── Gesperrte Kategorien ───────────────────────────────────────────────
val Texts.lockedCategories: String get() = t("Gesperrte Kategorien", "Locked categories")
/**
 * Both wordings name the same four areas, Live TV, Movies, Series and Search, so a change to that
 * list belongs in both.
 */
val Texts.lockedCategoriesHint: String get() = t(
    "Gesperrte Kategorien sind in Kinderprofilen in Live-TV, Filmen, Serien und Suche unsichtbar.",
    "Locked categories are invisible in kids profiles in Live TV, Movies, Series and Search.",
)
val Texts.noCategories: String get() = t("Keine Kategorien vorhanden.", "No categories available.")
/**
 * confirm and cancel are generic button labels that sit in this section but carry no
 * category-specific wording.
 */
val Texts.confirm: String get() = t("OK", "OK")
val Texts.cancel: String get() = t("Abbrechen", "Cancel")

// ── Backup ─────────────────────────────────────────────────────────────
val Texts.backupTitle: String get() = t("Backup", "Backup")
/**
 * Both wordings list what the backup holds and what it leaves out, PIN, content and watch
 * progress, and the two lists need to stay identical.
 */
val Texts.backupHint: String get() = t(
    "Verschlüsseltes Backup (kompatibel zur Android-App) mit Quellen, Zugangsdaten, Profilen, Favoriten und Einstellungen. Nicht enthalten: PIN, Inhalte, Wiedergabefortschritt.",
    "Encrypted backup (compatible with the Android app) with sources, credentials, profiles, favourites and settings. Not included: PIN, content, watch progress.",
)
val Texts.backupExport: String get() = t("Backup exportieren", "Export backup")
val Texts.backupImport: String get() = t("Backup importieren", "Import backup")
val Texts.backupPassword: String get() = t("Passwort", "Password")
val Texts.backupPasswordRepeat: String get() = t("Passwort wiederholen", "Repeat password")
/**
 * The minimum of 8 characters appears in both wordings, so the number must be kept the same in
 * each.
 */
val Texts.backupPasswordShort: String get() = t("Das Passwort braucht mindestens 8 Zeichen.", "The password needs at least 8 characters.")
val Texts.backupPasswordMismatch: String get() = t("Die Passwörter stimmen nicht überein.", "The passwords do not match.")
val Texts.backupExportDialog: String get() = t("Backup speichern", "Save backup")
val Texts.backupImportDialog: String get() = t("Backup auswählen", "Choose backup")
val Texts.backupExported: String get() = t("Backup gespeichert.", "Backup saved.")
val Texts.backupWorking: String get() = t("Bitte warten …", "Please wait …")
val Texts.backupWrongPassword: String get() = t("Falsches Passwort oder beschädigte Datei.", "Wrong password or damaged file.")
val Texts.backupInvalid: String get() = t("Keine gültige ElreDex-Backup-Datei.", "Not a valid ElreDex backup file.")
val Texts.backupUnsupported: String get() = t("Backup stammt aus einer neueren App-Version.", "Backup was created by a newer app version.")
val Texts.backupFailed: String get() = t("Vorgang fehlgeschlagen.", "Operation failed.")
val Texts.backupRestoreFailedRolledBack: String get() = t(
    "Import fehlgeschlagen, der vorherige Stand wurde wiederhergestellt.",
    "Import failed, the previous state was restored.",
)
val Texts.backupRestoreFailed: String get() = t("Import fehlgeschlagen.", "Import failed.")
val Texts.backupReplaceTitle: String get() = t("Bestehende Daten ersetzen?", "Replace existing data?")

/**
 * The four counts are positional in the order sources, profiles, categories, favorites;
 * backupReplaceText(2, 3, 5, 10) gives "The backup contains 2 sources, 3 profiles, 5 category
 * customisations and 10 favourites." before the replacement warning.
 */
fun Texts.backupReplaceText(sources: Int, profiles: Int, categories: Int, favorites: Int): String = t(
    "Das Backup enthält $sources Quellen, $profiles Profile, $categories Kategorie-Anpassungen und $favorites Favoriten. Aktuelle Quellen, Profile und Einstellungen werden ersetzt.",
    "The backup contains $sources sources, $profiles profiles, $categories category customisations and $favorites favourites. Current sources, profiles and settings will be replaced.",
)

val Texts.backupReplace: String get() = t("Ersetzen", "Replace")

/**
 * Zero selects the short message with no count; backupImported(0) gives "Backup imported." while
 * backupImported(2) gives "Backup imported, sync failed for 2 sources."
 */
fun Texts.backupImported(failedSyncs: Int): String =
    if (failedSyncs == 0) t("Backup importiert.", "Backup imported.")
    else t(
        "Backup importiert, bei $failedSyncs Quellen schlug der Abgleich fehl.",
        "Backup imported, sync failed for $failedSyncs sources.",
    )
