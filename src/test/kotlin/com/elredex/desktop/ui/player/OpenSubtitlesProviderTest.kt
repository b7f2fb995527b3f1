/*
 * Runs OpenSubtitlesProvider against a local server that imitates the search, login, download and
 * file endpoints. Each handler checks what the step before it should supply: search needs the
 * stored API key, and download needs the bearer token that login returned. Download then answers
 * with a link back to this server. The system property points the provider at the local base, and
 * it is cleared in finally along with the graph and the server.
 */
package com.elredex.desktop.ui.player

import com.elredex.core.common.AppResult
import com.elredex.desktop.app.AppGraph
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OpenSubtitlesProviderTest {
    @TempDir
    lateinit var dir: File

    // Search with the stored key, log in, download through the link, through the base URL
    // that -Dc0re.openSubtitlesApi sets.
    @Test
    fun `search and download a subtitle`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // Hands the handler the first value of each request header; a response length of 0 makes
        // the server send a chunked body of any size.
        fun answer(path: String, body: (Map<String, String>) -> Pair<Int, String>) = server.createContext(path) { ex ->
            val (code, text) = body(ex.requestHeaders.mapValues { it.value.first() })
            ex.sendResponseHeaders(code, 0)
            ex.responseBody.use { it.write(text.toByteArray()) }
        }
        answer("/api/v1/subtitles") { h ->
            if (h["Api-key"] != "k") 401 to "{}" else
                200 to """{"data":[{"attributes":{"language":"en","release":"R","files":[{"file_id":7,"file_name":"../x.srt"}]}}]}"""
        }
        answer("/api/v1/login") { 200 to """{"token":"tok"}""" }
        answer("/api/v1/download") { h ->
            if (h["Authorization"] != "Bearer tok") 401 to """{"message":"no"}""" else 200 to """{"link":"$base/f/7"}"""
        }
        answer("/f/7") { 200 to "1\n00:00:00,000 --> 00:00:01,000\nHi\n" }
        server.start()
        System.setProperty("c0re.openSubtitlesApi", "$base/api/v1/")
        val graph = AppGraph(dir)
        try {
            runBlocking {
                // k is the only key the search handler accepts, and without it search gets 401.
                graph.secureStorage.setOpenSubtitles("k", "u", "p")
                val provider = OpenSubtitlesProvider(graph.secureStorage, graph.okHttp)
                val hit = (provider.search("Test", null) as AppResult.Success).data.single()
                val file = (provider.fetch(hit) as AppResult.Success).data
                assertEquals("7-x.srt", file.name)
                // Index 2 is the cue text, after the counter and the timing line.
                assertEquals("Hi", file.readLines()[2])
            }
        } finally {
            System.clearProperty("c0re.openSubtitlesApi")
            graph.close()
            server.stop(0)
        }
    }
}
