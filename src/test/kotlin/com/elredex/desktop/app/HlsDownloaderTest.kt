/*
 * Exercises HlsDownloader end to end against a loopback HTTP server that serves a master playlist,
 * a media playlist, segments and a key from an in-memory map. serve starts the server on a free
 * port and hands its base URL to the test body. It stops the server afterwards, even when an
 * assertion fails. One test follows two redirects, decrypts an AES-128 segment and checks the
 * joined output. The other checks that a playlist without an end tag and a missing playlist fail
 * with different causes.
 */
package com.elredex.desktop.app

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class HlsDownloaderTest {
    @TempDir lateinit var dir: File

    private fun serve(files: Map<String, ByteArray>, block: (String) -> Unit) {
        // Port 0 lets the OS pick a free port, which is read back from server.address when the
        // base URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // A panel's link redirects to the file server, and the variant to the folder of its segments.
            if (ex.requestURI.path == "/movie/u/203.m3u8") ex.responseHeaders.add("Location", "/master.m3u8")
            if (ex.requestURI.path == "/v/media.m3u8") ex.responseHeaders.add("Location", "/cdn/media.m3u8")
            // A Location header takes precedence, so a redirected path answers 302 with no body. A
            // path absent from files answers 404, and the length -1 tells HttpServer to send no
            // body.
            ex.sendResponseHeaders(if (ex.responseHeaders.containsKey("Location")) 302 else if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        try { block("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
    }

    @Test
    fun vodWithAnEncryptedSegmentIsJoinedInOrder() {
        val key = ByteArray(16) { it.toByte() }
        val clear = "second segment".toByteArray()
        val enc = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            // The key tag has no IV, so the IV comes from the segment's sequence number. With no
            // media-sequence tag, a.ts is 0 and b.ts is 1, so the downloader must derive this same
            // IV for b.ts.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(HlsParser.ivFromSequence(1)))
            doFinal(clear)
        }
        // The key tag stands between the two segments, so a.ts is fetched in the clear and only
        // b.ts is decrypted. Its root-relative URI resolves to /key on the same server.
        val files = mapOf(
            "/master.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nv/media.m3u8\n".toByteArray(),
            "/cdn/media.m3u8" to ("#EXTM3U\n#EXTINF:2,\na.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"/key\"\n#EXTINF:2,\nb.ts\n" +
                "#EXT-X-ENDLIST\n").toByteArray(),
            "/cdn/a.ts" to "first segment|".toByteArray(),
            "/cdn/b.ts" to enc,
            "/key" to key,
        )
        serve(files) { base ->
            val stem = File(dir, "film")
            // /movie/u/203.m3u8 redirects to /master.m3u8, and the variant v/media.m3u8 redirects
            // to /cdn/media.m3u8. a.ts and b.ts exist only under /cdn/, so they are found only if
            // relative URLs resolve against the URL reached after redirects; retryDelayMs = 1
            // keeps any retry pause to a millisecond.
            val result = runBlocking { HlsDownloader(OkHttpClient(), retryDelayMs = 1).download("$base/movie/u/203.m3u8", stem) }
            // The result file is the stem with .ts appended, and no film.hls may be left beside it
            // afterwards.
            assertEquals(File(dir, "film.ts"), result.video)
            assertArrayEquals("first segment|second segment".toByteArray(), result.video.readBytes())
            assertFalse(File(dir, "film.hls").exists())
        }
    }

    @Test
    fun liveAndMissingPlaylistsFail() {
        // The playlist has a segment but neither #EXT-X-ENDLIST nor a VOD type, and the downloader
        // reports this as LIVE.
        val files = mapOf("/live.m3u8" to "#EXTM3U\n#EXTINF:2,\na.ts\n".toByteArray())
        serve(files) { base ->
            val d = HlsDownloader(OkHttpClient(), retryDelayMs = 1)
            val live = assertThrows<HlsException> { runBlocking { d.download("$base/live.m3u8", File(dir, "x")) } }
            assertEquals(HlsFailure.LIVE, live.failure)
            // gone.m3u8 is not in the map, so the server answers 404, and the test expects NETWORK
            // rather than a failure of its own.
            val gone = assertThrows<HlsException> { runBlocking { d.download("$base/gone.m3u8", File(dir, "y")) } }
            assertEquals(HlsFailure.NETWORK, gone.failure)
        }
    }
}
