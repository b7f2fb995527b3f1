package com.elredex.core.network.cast

import com.elredex.core.model.UserAgents
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A small HTTP relay on this machine's LAN address for Cast receivers, which cannot send a
 * User-Agent or Referer of their own: each registered stream is fetched upstream with its
 * headers and passed through (Range included). HLS playlists are rewritten so that their
 * segments and sub-playlists go through the relay too. Relay URLs carry a random token per
 * registration; requests without a known token get 404.
 */
class HeaderRelay {
    private class Target(val userAgent: String?, val referrer: String?)

    private val okHttp = OkHttpClient.Builder().followRedirects(true).build()
    private val targets = ConcurrentHashMap<String, Target>()
    private val requests = AtomicInteger()
    private val random = SecureRandom()
    @Volatile private var server: HttpServer? = null
    @Volatile private var executor: ExecutorService? = null
    @Volatile private var host: String? = null

    /** True between a successful [start] and [stop]. */
    val isRunning: Boolean get() = server != null

    /** Requests the relay has received since the last [start]; 0 after a while hints at a firewall. */
    val requestCount: Int get() = requests.get()

    /**
     * Starts the relay on a free port of this machine's LAN IPv4 address (a running relay is
     * kept). False when this machine has no LAN address or the port cannot be opened.
     */
    @Synchronized
    fun start(): Boolean {
        if (server != null) return true
        val address = lanAddress() ?: return false
        return runCatching {
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "c0re-relay").apply { isDaemon = true } }
            val s = HttpServer.create(InetSocketAddress(address, 0), 0)
            s.createContext("/") { ex ->
                // An upstream failure becomes 502 (sending fails quietly when the headers already went out).
                ex.use { runCatching { handle(it) }.onFailure { _ -> runCatching { ex.sendResponseHeaders(502, -1) } } }
            }
            s.executor = pool
            s.start()
            requests.set(0)
            host = address.hostAddress
            executor = pool
            server = s
        }.isSuccess
    }

    /**
     * The relay URL that serves [url] with [userAgent] and [referrer]; it ends in the original
     * file name so receivers can still see the type. Null when the relay is not running or [url]
     * is not http(s).
     */
    fun register(url: String, userAgent: String?, referrer: String?): String? {
        val s = server ?: return null
        val upstream = url.toHttpUrlOrNull() ?: return null
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        targets[token] = Target(userAgent?.takeIf { it.isNotBlank() }, referrer?.takeIf { it.isNotBlank() })
        return relayUrl("http://$host:${s.address.port}", token, upstream)
    }

    /** Stops the relay and forgets every registration; safe to call when it never started. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        targets.clear()
    }

    private fun relayUrl(origin: String, token: String, upstream: HttpUrl): String {
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(upstream.toString().toByteArray())
        val name = upstream.pathSegments.lastOrNull()?.takeIf { it.isNotEmpty() } ?: "stream"
        return "$origin/$token/$encoded/$name"
    }

    private fun handle(ex: HttpExchange) {
        requests.incrementAndGet()
        ex.responseHeaders.add("Access-Control-Allow-Origin", "*")
        val parts = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        val token = parts.getOrNull(0)
        val target = token?.let { targets[it] }
        val upstream = parts.getOrNull(1)
            ?.let { runCatching { String(Base64.getUrlDecoder().decode(it)) }.getOrNull() }
            ?.toHttpUrlOrNull()
        if (target == null || upstream == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val request = Request.Builder().url(upstream).apply {
            target.userAgent?.let { header("User-Agent", it) }
            target.referrer?.let { header("Referer", it) }
            ex.requestHeaders.getFirst("Range")?.let { header("Range", it) }
        }.build()
        okHttp.newCall(request).execute().use { response ->
            val type = response.header("Content-Type")
            type?.let { ex.responseHeaders.add("Content-Type", it) }
            val head = ex.requestMethod.equals("HEAD", ignoreCase = true)
            val playlist = response.isSuccessful &&
                ((type ?: "").contains("mpegurl", ignoreCase = true) || upstream.encodedPath.endsWith(".m3u8"))
            if (playlist) {
                val origin = "http://${ex.localAddress.address.hostAddress}:${ex.localAddress.port}"
                val body = rewrite(response.body.string(), response.request.url, origin, token).toByteArray()
                ex.sendResponseHeaders(response.code, if (head) -1 else body.size.toLong())
                if (!head) ex.responseBody.write(body)
                return
            }
            for (name in listOf("Content-Range", "Accept-Ranges")) response.header(name)?.let { ex.responseHeaders.add(name, it) }
            val length = response.body.contentLength()
            // 0 means chunked for this server, so an unknown length is sent as chunked and an empty body as -1.
            ex.sendResponseHeaders(response.code, if (head || length == 0L) -1 else if (length < 0) 0 else length)
            if (!head) response.body.byteStream().use { it.copyTo(ex.responseBody) }
        }
    }

    /** [playlist] with every URI line and `URI="…"` attribute pointed through the relay. */
    private fun rewrite(playlist: String, base: HttpUrl, origin: String, token: String): String =
        playlist.lineSequence().joinToString("\n") { line ->
            val trimmed = line.trim()
            when {
                trimmed.isEmpty() -> line
                trimmed.startsWith("#") -> URI_ATTRIBUTE.replace(line) { m ->
                    base.resolve(m.groupValues[1])?.let { "URI=\"${relayUrl(origin, token, it)}\"" } ?: m.value
                }
                else -> base.resolve(trimmed)?.let { relayUrl(origin, token, it) } ?: line
            }
        }

    companion object {
        private val URI_ATTRIBUTE = Regex("""URI="([^"]+)"""")

        /**
         * True when a stream needs headers that a receiver cannot send: a referrer, or a
         * user agent (the first of [userAgent]'s list) other than [defaultUserAgent].
         */
        fun needsRelay(userAgent: String?, referrer: String?, defaultUserAgent: String): Boolean {
            val agent = UserAgents.first(userAgent)
            return !referrer.isNullOrBlank() || (agent != null && agent != defaultUserAgent)
        }

        /** An IPv4 address of an up, non-loopback interface: a site-local one first, else any routable one. */
        private fun lanAddress(): Inet4Address? = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && !it.isVirtual && !it.isPointToPoint }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                .minByOrNull { if (it.isSiteLocalAddress) 0 else 1 }
        }.getOrNull()
    }
}
