package com.elredex.core.common

import com.elredex.core.common.crash.SensitiveDataRedactor
import com.elredex.core.common.url.ExternalPlaybackUrls
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue

class SensitiveDataRedactorTest {
    @Test
    fun `credentials in URLs, query strings and headers are masked, the rest kept`() {
        val log = "open http://bob:hunter2@tv.example:8080/get.php?username=bob&password=hunter2&type=m3u " +
            "then http://tv.example/live/bob/hunter2/17.ts Authorization: Bearer abc.def"
        val out = SensitiveDataRedactor.redact(log)
        assertFalse("hunter2" in out || "bob" in out || "abc.def" in out, out)
        assertTrue("tv.example:8080/get.php" in out && "type=m3u" in out && "/17.ts" in out, out)
    }

    @Test
    fun `external players take stream URLs and paths, never options or other schemes`() {
        assertTrue(ExternalPlaybackUrls.isLaunchable("https://tv.example/a.m3u8"))
        assertTrue(ExternalPlaybackUrls.isLaunchable("/home/u/Downloads/a.mp4"))
        assertFalse(ExternalPlaybackUrls.isLaunchable("--script=evil.lua"))
        assertFalse(ExternalPlaybackUrls.isLaunchable("javascript:alert(1)"))
        assertTrue(ExternalPlaybackUrls.containsCredentials("http://tv.example/live/bob/pw/1.ts"))
        assertFalse(ExternalPlaybackUrls.containsCredentials("https://tv.example/a.m3u8"))
    }
}
