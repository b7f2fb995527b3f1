package com.elredex.desktop.ui

import androidx.compose.runtime.mutableStateOf
import com.elredex.desktop.app.DesktopSettings
import com.elredex.desktop.external.ExternalPlayerLauncher
import com.elredex.desktop.external.ExternalPlayerSystem
import com.elredex.desktop.external.JvmExternalPlayerSystem
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OpenExternalPlayerTest {
    @TempDir lateinit var dir: File

    // An "mpv" script on PATH is detected and started with the header flags and the URL
    // last; a URL with credentials waits for consent (and is not in the offer's text), a plain one
    // launches at once after "don't ask again".
    @Test
    fun `external player gets headers and url, credentials need consent`() = runBlocking {
        val log = File(dir, "argv.txt")
        File(dir, "mpv").apply { writeText("#!/bin/sh\nprintf '%s\\n' \"\$@\" >> '${log.path}'\n"); setExecutable(true) }
        // The real system, with PATH pointing at the folder holding the script.
        val system = object : ExternalPlayerSystem by JvmExternalPlayerSystem {
            override fun env(name: String) = if (name == "PATH") dir.path else null
        }
        val launcher = ExternalPlayerLauncher(DesktopSettings(File(dir, "d.properties")), system)
        val t = Texts(false)
        val consent = mutableStateOf<ExternalPlayerLauncher.OfferResult.Ready?>(null)
        val error = mutableStateOf<String?>(null)
        fun argv(lines: Int): List<String> {
            val deadline = System.currentTimeMillis() + 5_000
            while ((if (log.exists()) log.readLines().size else 0) < lines && System.currentTimeMillis() < deadline) Thread.sleep(50)
            return log.readLines()
        }

        val secret = "http://user:s3cret@127.0.0.1:9/live/1.ts"
        openExternalPlayer(t, PlaybackRequest(secret, "One", isLive = true, userAgent = "UA/1", referrer = "http://ref/"), launcher, consent, error)
        val ready = checkNotNull(consent.value)
        assertTrue(ready.credentialsWarning)
        assertFalse("s3cret" in ready.toString())
        assertFalse(log.exists())
        launchReadyExternal(launcher, ready, dontAsk = true, t, error)
        assertEquals(listOf("--user-agent=UA/1", "--referrer=http://ref/", secret), argv(3))

        consent.value = null
        openExternalPlayer(t, PlaybackRequest("http://127.0.0.1:9/live/2.ts", "Two", isLive = true), launcher, consent, error)
        assertNull(consent.value)
        assertEquals("http://127.0.0.1:9/live/2.ts", argv(4).drop(3).single())
        assertNull(error.value)
    }
}
