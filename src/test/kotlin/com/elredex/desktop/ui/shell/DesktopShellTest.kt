package com.elredex.desktop.ui.shell

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.designsystem.component.GlassNavItem
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.desktop.app.AppGraph
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

@OptIn(ExperimentalTestApi::class)
class DesktopShellTest {
    @TempDir lateinit var dir: File

    /** The shell's navigation, themed from the app's preferences, reports clicks and moves the selection. */
    @Test
    fun clickingANavEntrySelectsIt() {
        val graph = AppGraph(dir)
        try {
            runComposeUiTest {
                setContent {
                    DesktopTheme(graph) {
                        var selected by remember { mutableIntStateOf(0) }
                        val items = listOf(GlassNavItem("Live", C0reIcons.liveTv), GlassNavItem("Movies", C0reIcons.movie))
                        DesktopShell(items, selected, { selected = it }) { Text("page $selected") }
                    }
                }
                onNodeWithText("Live").assertIsSelected()
                onNodeWithText("Movies").assertIsNotSelected().performClick()
                onNodeWithText("Movies").assertIsSelected()
                onNodeWithText("Live").assertIsNotSelected()
                onNodeWithText("page 1").assertExists()
            }
        } finally {
            graph.close()
        }
    }
}
