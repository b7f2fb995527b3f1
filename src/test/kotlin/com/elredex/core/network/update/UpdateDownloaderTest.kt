/*
 * Checks UpdateDownloader.downloadVerified against a small HTTP server on loopback that serves a
 * package and two checksum lists. The file is kept only when the list names it with the package's
 * SHA-256. A wrong digest, or no list at all, gives AppResult.Error.
 */
package com.elredex.core.network.update

import com.elredex.core.common.AppResult
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateDownloaderTest {
    @Test
    fun `a package is kept only when its sha256 matches the list`() {
        val pkg = "package bytes".toByteArray()
        // The digest is lowercase hex with two digits per byte, as in a sha256sum line. The bad
        // list uses a digest that differs from it, written with the binary-mode star marker.
        val good = MessageDigest.getInstance("SHA-256").digest(pkg).joinToString("") { "%02x".format(it) }
        val files = mapOf(
            "/app.deb" to pkg,
            "/good" to "$good  app.deb\n".toByteArray(),
            "/bad" to "${"0".repeat(64)} *app.deb\n".toByteArray(),
        )
        // Port 0 lets the system pick a free port, and an unknown path makes getValue throw inside
        // the handler.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { ex ->
            val body = files.getValue(ex.requestURI.path)
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val target = Files.createTempDirectory("upd").resolve("app.deb").toFile()
            val downloader = UpdateDownloader(OkHttpClient())
            fun run(sums: String?) = runBlocking { downloader.downloadVerified("$base/app.deb", target, sums, "app.deb") { _, _ -> } }

            val bad = run("$base/bad")
            assertTrue(bad is AppResult.Error, "$bad")
            // A failed check must not leave the downloaded file at the target path.
            assertFalse(target.exists())
            assertTrue(run(null) is AppResult.Error)
            assertEquals(AppResult.Success(target), run("$base/good"))
            assertTrue(target.readBytes().contentEquals(pkg))
        } finally {
            server.stop(0)
        }
    }
}
