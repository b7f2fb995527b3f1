/*
 * Discovers Cast devices over mDNS and runs one CASTV2 session at a time: launches the receiver
 * app and sends LOAD, pause/resume and volume commands. One JmDNS instance per IPv4 multicast
 * interface shares a single listener, which records resolved services in `found` under a
 * "host:port" key and publishes them, sorted, into `state`. `play` tears down any previous
 * session, opens a connection, sends CONNECT and LAUNCH, then waits for `handleMessage` to
 * complete `pendingTransport` with the app's transportId before loading media. The volatile
 * session fields are shared between the connection's message callback and coroutines on `scope`,
 * and `disconnectActive` resets them all. `close` ends the session, then discovery, and cancels
 * the scope last.
 */
package com.elredex.desktop.app

import com.elredex.desktop.ui.PlaybackRequest
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Cast-Sender über das CASTV2-Protokoll: mDNS-Gerätesuche, Start der
 * Receiver-App und Steuerung der Wiedergabe.
 */
class DesktopCast : AutoCloseable {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. IO suits the blocking
     * JmDNS creation and socket sends that run here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * `serviceName` holds the mDNS instance name so removals can be matched. It is empty for
     * entries added through the test seam.
     */
    private data class Found(val device: CastDevice, val host: String, val port: Int, val serviceName: String = "")

    /**
     * Keyed by "host:port". It is concurrent because JmDNS listener threads write it while
     * coroutines read it.
     */
    private val found = ConcurrentHashMap<String, Found>()

    /**
     * Every change goes through `update { copy(...) }`, so concurrent writers each change only
     * their own fields of the snapshot.
     */
    private val _state = MutableStateFlow(CastState())
    val state: StateFlow<CastState> = _state.asStateFlow()

    // ── Discovery ─────────────────────────────────────────────────────────────

    private var mdns: List<JmDNS> = emptyList()
    /**
     * Guards `mdns` and `discoveryActive` together, so a start and a shutdown never see one
     * updated without the other.
     */
    private val lock = Any()
    private var discoveryActive = false

    /**
     * One shared instance is registered on every JmDNS object, so `shutdownMdns` can remove it by
     * identity.
     */
    private val serviceListener = object : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) {
            // Auflösung anstoßen; das Ergebnis kommt über serviceResolved.
            event.dns.requestServiceInfo(event.type, event.name, /* persistent = */ true)
        }

        override fun serviceRemoved(event: ServiceEvent) {
            // Matches by service name or display name; with duplicate names only the first entry is removed.
            val key = found.entries.firstOrNull {
                it.value.serviceName == event.name || it.value.device.name == nameOf(event)
            }?.key
            if (key != null) {
                found.remove(key)
                publishDevices()
            }
        }

        override fun serviceResolved(event: ServiceEvent) {
            val info = event.info ?: return
            val address = info.inet4Addresses.firstOrNull()
                ?: info.inetAddresses.firstOrNull()
                ?: return
            val host = address.hostAddress ?: return
            val id = "$host:${info.port}"
            val name = info.getPropertyString("fn")?.takeIf { it.isNotBlank() } ?: info.name ?: id
            found[id] = Found(CastDevice(id, name), host, info.port, event.name ?: "")
            publishDevices()
        }

        private fun nameOf(e: ServiceEvent) = e.info?.getPropertyString("fn") ?: e.name
    }

    /**
     * Replaces the whole device list, sorted case-insensitively, so "beta" and "Alpha" publish as
     * Alpha, beta.
     */
    private fun publishDevices() {
        val list = found.values.map { it.device }.sortedBy { it.name.lowercase() }
        _state.update { it.copy(devices = list) }
    }

    // Test-Seam: fügt ein Gerät über den regulären Publish-Pfad ein.
    internal fun addDeviceForTest(id: String, name: String, host: String, port: Int) {
        // The entry has no serviceName, so only the display-name match in serviceRemoved can
        // remove it.
        found[id] = Found(CastDevice(id, name), host, port)
        publishDevices()
    }

    /**
     * Querying an interface can throw. runCatching drops just that interface, and any failure
     * while listing interfaces yields an empty list, which startDiscovery covers with a default
     * JmDNS.
     */
    private fun localAddresses(): List<InetAddress> = try {
        NetworkInterface.getNetworkInterfaces().iterator()
            .asSequence()
            .filter { runCatching { it.isUp && !it.isLoopback && it.supportsMulticast() }.getOrDefault(false) }
            .flatMap { it.inetAddresses.iterator().asSequence() }
            .filterIsInstance<Inet4Address>()
            .filter { !it.isLoopbackAddress }
            .toList()
    } catch (_: Exception) {
        emptyList()
    }

    /** Startet die mDNS-Suche auf allen Multicast-fähigen Schnittstellen. */
    fun startDiscovery() {
        // Set before the coroutine runs, so the UI reacts at once, even when discovery is already
        // active.
        _state.update { it.copy(discovering = true, error = null) }
        scope.launch {
            try {
                synchronized(lock) {
                    // Repeated starts do nothing while discovery is active; `discovering` stays
                    // true.
                    if (discoveryActive) return@launch
                    val instances = mutableListOf<JmDNS>()
                    for (a in localAddresses()) {
                        // Interfaces whose JmDNS cannot be created are skipped without failing
                        // discovery.
                        runCatching { JmDNS.create(a) }.getOrNull()?.let { instances.add(it) }
                    }
                    if (instances.isEmpty()) instances.add(JmDNS.create())
                    instances.forEach { it.addServiceListener(SERVICE_TYPE, serviceListener) }
                    mdns = instances
                    discoveryActive = true
                }
            } catch (e: Exception) {
                // Only failures not caught per interface, such as the fallback `JmDNS.create()`,
                // land here; they clear `discovering`.
                _state.update { it.copy(discovering = false, error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    /**
     * The published device list is kept. Only `discovering` is cleared.
     */
    fun stopDiscovery() {
        scope.launch {
            shutdownMdns()
            _state.update { it.copy(discovering = false) }
        }
    }

    private fun shutdownMdns() {
        // The instances are swapped out under the lock and closed outside it. Slow closes don't
        // block startDiscovery, and a second call finds an empty list.
        val list = synchronized(lock) {
            val l = mdns
            mdns = emptyList()
            discoveryActive = false
            l
        }
        // Each instance is closed separately, so one failing close doesn't leave the rest open.
        for (m in list) {
            try {
                m.removeServiceListener(SERVICE_TYPE, serviceListener)
                m.close()
            } catch (_: Exception) {
            }
        }
    }

    // ── Cast-Session (CASTV2) ─────────────────────────────────────────────────

    @Volatile
    private var conn: CastV2Connection? = null
    /**
     * These fields are written from the connection's message callback and read from scope
     * coroutines.
     */
    @Volatile
    private var transportId: String? = null
    @Volatile
    private var sessionId: String? = null
    @Volatile
    private var mediaSessionId: Int? = null
    /**
     * Links the LAUNCH request to its RECEIVER_STATUS reply. Its identity also tells a `play` call
     * whether it still owns the session.
     */
    @Volatile
    private var pendingTransport: CompletableDeferred<String>? = null
    private var heartbeat: Job? = null
    private val requestIds = AtomicInteger(1)

    /**
     * For example, obj("PAUSE") { put("mediaSessionId", 3) } gives
     * {"type":"PAUSE","requestId":n,"mediaSessionId":3}. Connection and heartbeat messages pass
     * withId = false and carry no requestId.
     */
    private fun obj(type: String, withId: Boolean = true, extra: (JsonObjectBuilder.() -> Unit)? = null) =
        buildJsonObject {
            put("type", type)
            if (withId) put("requestId", requestIds.getAndIncrement())
            extra?.invoke(this)
        }

    private fun handleMessage(c: CastV2Connection, m: CastMessage) {
        if (c !== conn && conn != null) return // Nachricht einer verdrängten Session
        val json = CastV2Connection.parse(m.payload) ?: return
        val type = json["type"]?.jsonPrimitive?.contentOrNull
        when (m.namespace) {
            // The PONG goes back to the PING's sender, taken from `m.source`.
            NS_HEARTBEAT -> if (type == "PING") {
                runCatching { c.send(NS_HEARTBEAT, m.source, obj("PONG", withId = false)) }
            }
            NS_RECEIVER -> {
                // Finds APP_ID in the applications array. sessionId is kept for STOP, and
                // transportId completes the pending launch. Completing an already completed
                // deferred has no effect, so later statuses don't change the transport. The
                // receiver volume level is mirrored into state.
                if (type == "RECEIVER_STATUS") {
                    val status = json["status"] as? JsonObject ?: return
                    val app = (status["applications"] as? JsonArray)
                        ?.mapNotNull { it as? JsonObject }
                        ?.firstOrNull { it["appId"]?.jsonPrimitive?.contentOrNull == APP_ID }
                    if (app != null) {
                        sessionId = app["sessionId"]?.jsonPrimitive?.contentOrNull
                        app["transportId"]?.jsonPrimitive?.contentOrNull
                            ?.let { pendingTransport?.complete(it) }
                    }
                    (status["volume"] as? JsonObject)?.get("level")
                        ?.jsonPrimitive?.floatOrNull?.let { v -> _state.update { it.copy(volume = v) } }
                }
                // Fails the deferred, so the `await` in `play` throws and its catch tears the
                // session down.
                if (type == "LAUNCH_ERROR") {
                    pendingTransport?.completeExceptionally(
                        IllegalStateException("Cast-App konnte nicht gestartet werden"),
                    )
                }
            }
            NS_MEDIA -> when (type) {
                "MEDIA_STATUS" -> {
                    // Only the first status entry is read. Its mediaSessionId is what PAUSE and
                    // PLAY need. States other than the four listed leave `playing` unchanged.
                    val st = (json["status"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return
                    st["mediaSessionId"]?.jsonPrimitive?.intOrNull?.let { mediaSessionId = it }
                    when (st["playerState"]?.jsonPrimitive?.contentOrNull) {
                        "PLAYING", "BUFFERING" -> _state.update { it.copy(playing = true) }
                        "PAUSED", "IDLE" -> _state.update { it.copy(playing = false) }
                        else -> {}
                    }
                }
                "LOAD_FAILED", "LOAD_CANCELLED", "INVALID_REQUEST" ->
                    _state.update { it.copy(error = type, playing = false) }
            }
        }
    }

    /**
     * An unknown deviceId returns without any state change.
     */
    fun play(deviceId: String, request: PlaybackRequest, onStarted: () -> Unit = {}) {
        val device = found[deviceId] ?: return
        scope.launch {
            val deferred = CompletableDeferred<String>()
            try {
                // Clearing the old session also nulls `pendingTransport`. An older `play` still
                // waiting then fails its identity check and leaves the new session alone.
                disconnectActive()
                pendingTransport = deferred
                // The callbacks need the connection instance, so `self` is set after construction.
                // Messages arriving before then are ignored by the null-safe call.
                var self: CastV2Connection? = null
                val c = CastV2Connection(
                    device.host,
                    device.port,
                    { m -> self?.let { handleMessage(it, m) } },
                    { reason ->
                        if (conn === self) {
                            // Only the connection that is still active clears session state. A
                            // null reason keeps any earlier error.
                            conn = null
                            heartbeat?.cancel()
                            _state.update {
                                it.copy(device = null, playing = false, title = null, error = reason ?: it.error)
                            }
                        }
                    },
                )
                self = c
                // Set before connecting, so `handleMessage` accepts this connection's messages.
                conn = c
                c.connect()
                c.send(NS_CONNECTION, RECEIVER, obj("CONNECT", withId = false))
                // A PING every 5000 ms, with send failures ignored. It stops when
                // `disconnectActive` runs or the close callback fires.
                heartbeat = scope.launch {
                    while (isActive) {
                        runCatching { c.send(NS_HEARTBEAT, RECEIVER, obj("PING", withId = false)) }
                        delay(5_000)
                    }
                }
                c.send(NS_RECEIVER, RECEIVER, obj("LAUNCH") { put("appId", APP_ID) })

                // After 15000 ms a timeout exception is thrown. It is an Exception, so the catch
                // below handles it like a launch error.
                val transport = withTimeout(15_000) { deferred.await() }
                transportId = transport
                // The media LOAD goes to the app's transportId, after a separate CONNECT to that
                // transport.
                c.send(NS_CONNECTION, transport, obj("CONNECT", withId = false))
                // Plays from position 0 at once. streamType is LIVE for live requests, else
                // BUFFERED, and the title goes into generic metadata (metadataType 0).
                c.send(
                    NS_MEDIA,
                    transport,
                    obj("LOAD") {
                        put("autoplay", true)
                        put("currentTime", 0)
                        put("media", buildJsonObject {
                            put("contentId", request.url)
                            put("contentType", contentTypeFor(request))
                            put("streamType", if (request.isLive) "LIVE" else "BUFFERED")
                            put("metadata", buildJsonObject {
                                put("metadataType", 0)
                                put("title", request.title)
                            })
                        })
                    },
                )
                // Marked as playing before any MEDIA_STATUS confirms it.
                _state.update { it.copy(device = device.device, playing = true, error = null, title = request.title) }
                onStarted()
            } catch (e: Exception) {
                // A newer play or a stop has already replaced this session; leave it alone.
                if (pendingTransport !== deferred) return@launch
                // Closes this attempt's connection, then reports the failure as the error.
                disconnectActive()
                _state.update { it.copy(error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    /**
     * State flips at once, even when `mediaCommand` sends nothing because no media session is
     * known yet.
     */
    fun pause() = withActive { c ->
        mediaCommand(c, "PAUSE")
        _state.update { it.copy(playing = false) }
    }

    fun resume() = withActive { c ->
        mediaCommand(c, "PLAY")
        _state.update { it.copy(playing = true) }
    }

    /**
     * 1.5 is sent as 1.0 and -0.2 as 0.0, and the state shows the clamped value.
     */
    fun setVolume(level: Float) = withActive { c ->
        val v = level.coerceIn(0f, 1f)
        c.send(NS_RECEIVER, RECEIVER, obj("SET_VOLUME") {
            put("volume", buildJsonObject { put("level", v) })
        })
        _state.update { it.copy(volume = v) }
    }

    /**
     * Any earlier error stays in state.
     */
    fun stop() {
        scope.launch {
            disconnectActive()
            _state.update { it.copy(device = null, playing = false, title = null) }
        }
    }

    /**
     * Needs both a transport and a media session id, or sends nothing.
     */
    private fun mediaCommand(c: CastV2Connection, type: String) {
        val t = transportId ?: return
        val ms = mediaSessionId ?: return
        c.send(NS_MEDIA, t, obj(type, withId = true) { put("mediaSessionId", ms) })
    }

    /**
     * Takes the connection at call time and does nothing without one. Send failures become the
     * state's error.
     */
    private fun withActive(block: (CastV2Connection) -> Unit) {
        val c = conn ?: return
        scope.launch {
            try {
                block(c)
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    /**
     * Clearing `conn` first makes the close callback's identity check fail, so it doesn't reset
     * state during the teardown. The app is stopped, then the transport channel and the receiver
     * channel are closed, and send errors are ignored.
     */
    private fun disconnectActive() {
        val c = conn ?: return
        conn = null
        heartbeat?.cancel()
        heartbeat = null
        pendingTransport = null
        try {
            sessionId?.let { c.send(NS_RECEIVER, RECEIVER, obj("STOP", withId = true) { put("sessionId", it) }) }
            transportId?.let { c.send(NS_CONNECTION, it, obj("CLOSE", withId = false)) }
            c.send(NS_CONNECTION, RECEIVER, obj("CLOSE", withId = false))
        } catch (_: Exception) {
        }
        c.closeQuietly()
        transportId = null
        sessionId = null
        mediaSessionId = null
    }

    /**
     * The scope is cancelled last, so coroutines still queued there are cancelled too.
     */
    override fun close() {
        disconnectActive()
        shutdownMdns()
        scope.cancel()
    }

    companion object {
        /** App-ID der Receiver-App, die auf dem Gerät gestartet wird. */
        const val APP_ID = "CC1AD845"
        /**
         * mDNS service type under which Cast devices announce themselves.
         */
        private const val SERVICE_TYPE = "_googlecast._tcp.local."
        private const val RECEIVER = "receiver-0"
        private const val NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        private const val NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        private const val NS_RECEIVER = "urn:x-cast:com.google.cast.receiver"
        private const val NS_MEDIA = "urn:x-cast:com.google.cast.media"

        fun contentTypeFor(request: PlaybackRequest): String {
            val u = request.url.substringBefore('?').lowercase()
            return when {
                u.endsWith(".m3u8") -> "application/x-mpegURL"
                u.endsWith(".mpd") -> "application/dash+xml"
                u.endsWith(".mkv") -> "video/x-matroska"
                u.endsWith(".webm") -> "video/webm"
                u.endsWith(".mp4") || u.endsWith(".m4v") -> "video/mp4"
                else -> if (request.isLive) "video/mp2t" else "video/mp4"
            }
        }
    }
}
