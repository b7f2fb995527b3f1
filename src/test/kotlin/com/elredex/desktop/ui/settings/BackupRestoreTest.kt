package com.elredex.desktop.ui.settings

import androidx.compose.runtime.mutableStateOf
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopBackup
import com.elredex.desktop.ui.Texts
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BackupRestoreTest {
    @TempDir lateinit var dir: File

    /** Export a backup from one data folder and restore it into another behind its parental PIN. */
    @Test
    fun exportThenRestoreBehindThePin() = runBlocking {
        val from = AppGraph(File(dir, "a"))
        val to = AppGraph(File(dir, "b"))
        try {
            from.sourceSecrets.add(
                SourceConfig(name = "Panel", type = SourceType.XTREAM, url = "http://127.0.0.1:9", username = "u", password = "p"),
            )
            val bytes = DesktopBackup.create(from).export("backup-pass".toCharArray())
            to.parentalControl.setPin("1234")
            val manager = DesktopBackup.create(to)
            val payload = manager.decode(bytes, "backup-pass".toCharArray())
            assertEquals(1, manager.summarize(payload).sources)
            val t = Texts(de = false)
            val pin = mutableStateOf("9999")
            val pinError = mutableStateOf<String?>(null)
            val message = mutableStateOf<String?>(null)
            val isError = mutableStateOf(false)
            val restore = suspend {
                restoreAfterPin(to, t, manager, payload, mutableStateOf(false), pin, pinError, mutableStateOf(null), message, isError)
            }
            restore()
            assertNotNull(pinError.value)
            assertEquals(emptyList<SourceConfig>(), to.sources.sources().first())
            pin.value = "1234"
            restore()
            assertFalse(isError.value, message.value)
            val restored = to.sources.sources().first().single()
            assertEquals("p", to.sourceSecrets.full(restored).password)
        } finally {
            from.close()
            to.close()
        }
    }
}
