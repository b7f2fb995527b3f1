/*
 * Checks that DesktopTheme combines the saved preferences (dark, OLED black, dynamic colour) with
 * the accent colour read from a KDE kdeglobals file under a temporary home folder.
 */
package com.elredex.desktop.ui.shell

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.datastore.ThemeMode
import com.elredex.desktop.app.AppGraph
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class DesktopThemeTest {
    @TempDir lateinit var dir: File

    /** Dark mode with OLED black and dynamic colour; the accent is the desktop's (KDE's kdeglobals under the home folder). */
    @Test
    fun preferencesAndTheDesktopAccentColourTheTheme() {
        val home = System.getProperty("user.home")
        // The accent 61,174,233 is 0x3D,0xAE,0xE9, which the theme must give as primary
        // Color(0xFF3DAEE9).
        File(dir, "home/.config/kdeglobals").apply { parentFile.mkdirs(); writeText("[General]\nAccentColor=61,174,233\n") }
        // user.home is switched before the AppGraph is built and restored in finally, so later
        // tests see the real home.
        System.setProperty("user.home", File(dir, "home").path)
        val graph = AppGraph(File(dir, "data"))
        try {
            runBlocking { graph.preferences.update { it.copy(themeMode = ThemeMode.DARK, oledBlack = true, dynamicColor = true) } }
            var scheme: ColorScheme? = null
            runComposeUiTest {
                setContent { DesktopTheme(graph) { scheme = MaterialTheme.colorScheme } }
                waitUntil(timeoutMillis = 5_000) { scheme?.let { it.background == Color.Black && it.primary == Color(0xFF3DAEE9) } == true }
            }
        } finally {
            System.setProperty("user.home", home)
            graph.close()
        }
    }
}
