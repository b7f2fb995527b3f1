/*
 * Checks that UserPreferencesRepository writes general preferences, player settings and the active
 * profile id to the preferences store of DesktopDataStores. A new store on the same folder must
 * read all three back.
 */
package com.elredex.core.datastore

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UserPreferencesRepositoryTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun preferencesSurviveANewStoreOnTheSameFolder() = runBlocking {
        val first = UserPreferencesRepository(DesktopDataStores(dir).preferences)
        first.update { it.copy(themeMode = ThemeMode.DARK, backgroundSync = SyncInterval.H6) }
        first.updatePlayer { it.copy(seekIncrementMs = 30_000) }
        first.setActiveProfileId(7)

        // A new repository over a new DesktopDataStores for the same folder must return every
        // value written above.
        val again = UserPreferencesRepository(DesktopDataStores(dir).preferences)
        val prefs = again.preferences.first()
        assertEquals(ThemeMode.DARK, prefs.themeMode)
        assertEquals(SyncInterval.H6, prefs.backgroundSync)
        assertEquals(30_000, again.playerSettings.first().seekIncrementMs)
        assertEquals(7L, again.activeProfileId.first())
    }
}
