/*
 * Runs a backup round trip through the settings backup section in a Compose UI test. A source with
 * a password is added to one AppGraph and exported with a backup password, then imported into a
 * second graph whose parental PIN is set. The import asks for the backup password, then the PIN;
 * the test checks that a wrong PIN restores nothing and the right one restores the source with its
 * password.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopBackup
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.backupImport
import com.elredex.desktop.ui.backupImported
import com.elredex.desktop.ui.backupReplace
import com.elredex.desktop.ui.confirm
import com.elredex.desktop.ui.pinCurrent
import com.elredex.desktop.ui.pinWrong
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class BackupRestoreTest {
    @TempDir lateinit var dir: File

    /**
     * Waits up to 10 s for some node with the text to exist, instead of asserting it at once.
     */
    private fun ComposeUiTest.await(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A backup exported from one data folder is imported into another through the backup
     * section; its replace dialog refuses a wrong parental PIN with the attempts left and restores
     * with the right one, reporting that the source (whose server is not reachable) failed to sync.
     */
    @Test
    fun importRefusesAWrongPinAndRestoresWithTheRightOne() = runComposeUiTest {
        // Separate data folders keep the exporting and importing stores apart.
        val from = AppGraph(File(dir, "a"))
        val to = AppGraph(File(dir, "b"))
        try {
            val file = File(dir, "backup.c0rb")
            runBlocking {
                from.sourceSecrets.add(
                    SourceConfig(name = "Panel", type = SourceType.XTREAM, url = "http://127.0.0.1:9", username = "u", password = "p"),
                )
                file.writeBytes(DesktopBackup.create(from).export("backup-pass".toCharArray()))
                to.parentalControl.setPin("1234")
            }
            val t = Texts(de = false)
            // The picker returns the exported file whatever it is asked.
            setContent { BackupSection(to, t, pickFile = { _, _ -> file }) }
            onNodeWithText(t.backupImport).performClick()
            await(t.confirm)
            onNode(hasSetTextAction()).performTextInput("backup-pass")
            onNodeWithText(t.confirm).performClick()
            await(t.pinCurrent)
            onNode(hasSetTextAction()).performTextInput("9999")
            onNodeWithText(t.backupReplace).performClick()
            // The wrong PIN is refused with 4 attempts left, and the target still holds no
            // sources.
            await(t.pinWrong(4))
            assertEquals(emptyList<SourceConfig>(), runBlocking { to.sources.sources().first() })
            // performTextInput appends, so the wrong PIN is cleared before the right one is typed.
            onNode(hasSetTextAction()).performTextClearance()
            onNode(hasSetTextAction()).performTextInput("1234")
            onNodeWithText(t.backupReplace).performClick()
            await(t.backupImported(1))
            val restored = runBlocking { to.sources.sources().first() }.single()
            // The password "p" survives the round trip and is read back through sourceSecrets.
            assertEquals("p", runBlocking { to.sourceSecrets.full(restored) }.password)
        } finally {
            // Both graphs are closed even when the UI test fails.
            from.close()
            to.close()
        }
    }
}
