/*
 * Checks DesktopSync.syncStale against a loopback HTTP server that serves a one-channel playlist
 * for every path and records each requested path. Two sources added through AppGraph differ only
 * in when they were last synced. A fixed clock decides which of them is stale.
 */
package com.elredex.desktop.app

import com.elredex.core.datastore.SyncInterval
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopSyncTest {
    @TempDir lateinit var dir: File

    /** An auto-sync pass fetches only sources older than the interval, and none when auto-sync is off. */
    @Test
    fun autoSyncFetchesOnlyStaleSources() = runBlocking {
        // The list is synchronized because the handler adds to it from a server thread.
        val hits = Collections.synchronizedList(ArrayList<String>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            hits += ex.requestURI.path
            val body = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Kanal\nhttp://127.0.0.1:1/k.ts\n".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val graph = AppGraph(dir)
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val now = System.currentTimeMillis()
            val old = graph.sources.add(SourceConfig(name = "Old", type = SourceType.M3U, url = "$base/old.m3u"))
            val fresh = graph.sources.add(SourceConfig(name = "Fresh", type = SourceType.M3U, url = "$base/fresh.m3u"))
            // Old was synced 13 h ago and fresh 1 h ago. With H12 only old is past 12 h, so only
            // /old.m3u is fetched.
            graph.sources.setLastSynced(old, now - 13 * 3_600_000L)
            graph.sources.setLastSynced(fresh, now - 3_600_000L)
            val sync = DesktopSync(graph.scope, graph.sources, graph.sync, nowMs = { now })

            // OFF fetches nothing. Hits are checked right after each call, so syncStale must have
            // finished fetching when it returns, and old's last sync time must move to now or
            // later.
            sync.syncStale(SyncInterval.OFF)
            assertEquals(emptyList<String>(), hits.toList())
            sync.syncStale(SyncInterval.H12)
            assertEquals(listOf("/old.m3u"), hits.toList())
            assertEquals(true, graph.sources.get(old)!!.lastSyncedAt!! >= now)
        } finally {
            // The graph and the server are closed even when an assertion fails.
            graph.close()
            server.stop(0)
        }
    }
}
