package com.elredex.core.datastore

import java.io.File

/**
 * The desktop's two key-value files under [dataDir]: the user preferences, and a separate secure
 * store for credentials, tokens and the parental PIN hash, so secrets never sit in the
 * preferences file.
 */
class DesktopDataStores(dataDir: File) {
    val preferences: KeyValueStore = KeyValueStore(File(dataDir, "preferences.json"))
    val secure: KeyValueStore = KeyValueStore(File(dataDir, "secure.json"))
}
