package com.elredex.core.designsystem.component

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
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.C0reThemeMode
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class GlassNavRailTest {
    /** Clicking a rail entry reports its index, and the shell's new selection moves the highlight. */
    @Test
    fun clickSelectsEntry() = runComposeUiTest {
        setContent {
            C0reTheme(C0reThemeMode.DARK) {
                var selected by remember { mutableIntStateOf(0) }
                val items = listOf(GlassNavItem("Live", C0reIcons.liveTv), GlassNavItem("Movies", C0reIcons.movie))
                GlassNavRail(items, selected, { selected = it })
            }
        }
        onNodeWithText("Live").assertIsSelected()
        onNodeWithText("Movies").assertIsNotSelected().performClick()
        onNodeWithText("Movies").assertIsSelected()
        onNodeWithText("Live").assertIsNotSelected()
    }
}
