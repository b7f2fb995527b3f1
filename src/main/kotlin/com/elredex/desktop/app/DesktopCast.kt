/*
 * Finds Cast receivers on the local network via mDNS and controls playback on one of them by
 * sending Cast V2 JSON messages over a CastV2Connection. JmDNS listener callbacks fill the found
 * map, and each change is published, sorted by name, through the state flow; play looks its device
 * up in that map, so discovery (or addDeviceForTest) has to run first. play tears down any earlier
 * session, may swap the URL for a HeaderRelay URL, then connects, launches the receiver app, waits
 * for its transport ID from a RECEIVER_STATUS message and sends LOAD. The connection, transport,
 * session and media-session IDs are volatile fields that handleMessage fills and disconnectActive
 * clears; pause, resume and setVolume act only while a connection exists. All network work runs on
 * an IO coroutine scope that close cancels.
 */
package com.elredex.desktop.app

import com.elredex.core.model.UserAgents
import com.elredex.core.network.cast.HeaderRelay
import com.elredex.desktop.ui.PlaybackRequest
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Cast-Sender des Desktops – spricht Chromecast-V2 direkt an, ohne Cast-SDK.
 * Startet die Empfänger-App [APP_ID] und lädt Streams per LOAD. Heartbeat,
 * mediaSessionId und Lautstärke werden mitgeführt. Streams, die Header brauchen,
 * laufen über einen [HeaderRelay] im LAN; der Relay schließt beim Verbindungsende
 * bzw. bei einem Fehler.
 */
class DesktopCast : AutoCloseable {

    /**
     * SupervisorJob keeps one failed child (a play attempt, the heartbeat or the watchdog) from
     * cancelling the others; IO suits the blocking socket calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Host and port are stored beside the public device so play can connect knowing only the
     * device id.
     */
    private data class Found(val device: CastDevice, val host: String, val port: Int)

    private val found = ConcurrentHashMap<String, Found>()
    /**
     * Maps the mDNS instance name to a found key; several names can point to the same key when one
     * device is seen through more than one bound interface.
     */
    private val byInstance = ConcurrentHashMap<String, String>()
    private val _state = MutableStateFlow(CastState())
    val state: StateFlow<CastState> = _state.asStateFlow()
    private val lock = Any()
    /**
     * mdns and discoveryActive are read and written only under lock; the flag keeps a second
     * startDiscovery from binding another set of instances.
     */
    private var mdns: List<JmDNS> = emptyList()
    private var discoveryActive = false
    private val serviceListener = object : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) {
            // An added event carries no address yet; asking for the service info leads to
            // serviceResolved once JmDNS has it.
            event.dns.requestServiceInfo(event.type, event.name, true)
        }
        override fun serviceRemoved(event: ServiceEvent) {
            // Removal matches by the mDNS instance name recorded when the service resolved.
            val key = byInstance.remove(event.name)
            // The device is dropped only when no other instance name still maps to the same key,
            // so a device seen on two interfaces stays listed until both report removal.
            if (key != null && key !in byInstance.values) { found.remove(key); publishDevices() }
        }
        override fun serviceResolved(event: ServiceEvent) {
            val info = event.info ?: return
            // IPv4 is preferred, any address is the fallback, and a service with no address is
            // skipped.
            val addr = info.inet4Addresses.firstOrNull()
                ?: info.inetAddresses.firstOrNull() ?: return
            val host = addr.hostAddress ?: return
            val id = "$host:${info.port}"
            // The display name comes from the TXT property "fn", then the instance name, then the
            // id when those are blank or missing.
            val name = info.getPropertyString("fn")?.takeIf { it.isNotBlank() } ?: info.name ?: id
            // Resolving the same host and port again overwrites the entry instead of adding a
            // duplicate.
            found[id] = Found(CastDevice(id, name), host, info.port)
            byInstance[event.name] = id
            publishDevices()
        }
    }

    private fun publishDevices() {
        // Each update publishes a fresh list sorted by display name, so the UI never sees the map
        // itself.
        _state.update { it.copy(devices = found.values.map { f -> f.device }.sortedBy { d -> d.name }) }
    }

    /** Nur für Tests – echte Geräte kommen per mDNS. */
    internal fun addDeviceForTest(id: String, name: String, host: String, port: Int) {
        found[id] = Found(CastDevice(id, name), host, port)
        publishDevices()
    }

    /**
     * Alle aktiven, multicastfähigen IPv4-Adressen außer Loopback – an jeder davon
     * wird eine eigene mDNS-Instanz gebunden.
     */
    private fun localAddresses(): List<InetAddress> = try {
        // Interfaces whose flag queries throw are filtered out, and any failure while listing
        // interfaces yields an empty list, which makes startDiscovery fall back to JmDNS.create().
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { runCatching { it.isUp && !it.isLoopback && it.supportsMulticast() }.getOrDefault(false) }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .filter { !it.isLoopbackAddress }
            .toList()
    } catch (e: Exception) { emptyList() }

    /**
     * Startet die mDNS-Suche (läuft bis [stopDiscovery]) mit einem Listener je LAN-Adresse
     * und setzt den Discovery-Status in [state].
     */
    fun startDiscovery() {
        // scanning is set at once, before the background work, and any earlier error is cleared.
        _state.update { it.copy(scanning = true, error = null) }
        scope.launch {
            try {
                synchronized(lock) {
                    // A repeated call while discovery runs returns early; scanning stays true from
                    // the update above.
                    if (discoveryActive) return@launch
                    // Addresses on which JmDNS.create fails are skipped; only when none succeed is
                    // the default instance created, and if that fails too the catch below reports
                    // it.
                    val instances = localAddresses()
                        .mapNotNull { runCatching { JmDNS.create(it) }.getOrNull() }
                        .ifEmpty { listOf(JmDNS.create()) } // Fallback: Standard-Interface
                    instances.forEach { it.addServiceListener(SERVICE_TYPE, serviceListener) }
                    mdns = instances
                    discoveryActive = true
                }
            } catch (e: Exception) {
                // Reports the failure and clears scanning, since no listener is running.
                _state.update { it.copy(scanning = false, error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    /** Stoppt die Suche und gibt die Sockets frei. */
    fun stopDiscovery() {
        scope.launch {
            shutdownMdns()
            _state.update { it.copy(scanning = false) }
        }
    }

    private fun shutdownMdns() {
        // The list is swapped out under the lock so the closing calls run without holding it;
        // resetting discoveryActive lets startDiscovery bind again.
        val instances = synchronized(lock) {
            val snapshot = mdns
            mdns = emptyList()
            discoveryActive = false
            snapshot
        }
        for (m in instances) {
            // A failure on one instance does not keep the remaining instances from being closed.
            try { m.removeServiceListener(SERVICE_TYPE, serviceListener); m.close() } catch (_: Exception) {}
        }
    }

    /**
     * One counter for the lifetime of this object, starting at 1, so every message that carries a
     * requestId gets a distinct one.
     */
    private val requestIds = AtomicInteger(1)

    /**
     * withId = false leaves requestId out for connection and heartbeat messages; e.g.
     * obj("LAUNCH") { put("appId", APP_ID) } builds {"type":"LAUNCH","requestId":n,"appId":...}.
     */
    private fun obj(type: String, withId: Boolean = true, extra: (JsonObjectBuilder.() -> Unit)? = null) =
        buildJsonObject { put("type", type); if (withId) put("requestId", requestIds.getAndIncrement()); extra?.invoke(this) }

    /**
     * These session fields are volatile because play's coroutine, connection callbacks and public
     * callers on other threads all read or write them.
     */
    @Volatile private var conn: CastV2Connection? = null
    @Volatile private var transportId: String? = null
    @Volatile private var sessionId: String? = null
    @Volatile private var mediaSessionId: Int? = null
    /** Wird mit der Transport-ID gefüllt, sobald der Empfänger den App-Start bestätigt. */
    @Volatile private var pendingTransport: CompletableDeferred<String>? = null
    private var heartbeat: Job? = null
    /** Lokaler Web-Relay + Wächter für die Relay-Stille (Firewall). */
    private val relay = HeaderRelay()
    private var watchdog: Job? = null

    private fun handleMessage(c: CastV2Connection, m: CastMessage) {
        if (c !== conn && conn != null) return  // Nachricht einer alten Verbindung ignorieren
        // Payloads that do not parse are dropped without touching state.
        val data = CastV2Connection.parse(m.payload) ?: return
        val type = data["type"]?.jsonPrimitive?.contentOrNull
        when (m.namespace) {
            NS_MEDIA -> when (type) {
                "MEDIA_STATUS" -> {
                    // Only the first entry of the status array is read.
                    val status = (data["status"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return
                    // mediaSessionId is kept for mediaCommand, which sends nothing until it is
                    // known.
                    status["mediaSessionId"]?.jsonPrimitive?.intOrNull?.let { mediaSessionId = it }
                    // BUFFERING counts as playing; any other state leaves the playing flag as it
                    // was.
                    when (status["playerState"]?.jsonPrimitive?.contentOrNull) {
                        "PLAYING" -> _state.update { it.copy(playing = true) }
                        "PAUSED" -> _state.update { it.copy(playing = false) }
                        "IDLE" -> _state.update { it.copy(playing = false) }
                        "BUFFERING" -> _state.update { it.copy(playing = true) }
                    }
                }
                "LOAD_FAILED", "LOAD_CANCELLED", "INVALID_REQUEST" ->
                    _state.update { it.copy(playing = false, error = type) }
            }
            NS_RECEIVER -> if (type == "RECEIVER_STATUS") {
                val status = data["status"] as? JsonObject ?: return
                (status["applications"] as? JsonArray)
                    ?.filterIsInstance<JsonObject>()
                    ?.firstOrNull { it["appId"]?.jsonPrimitive?.contentOrNull == APP_ID }
                    ?.let { app ->
                        sessionId = app["sessionId"]?.jsonPrimitive?.contentOrNull
                        // complete has no effect after the first completion, so later
                        // RECEIVER_STATUS messages do not change the transport that play already
                        // waited for, while sessionId is refreshed each time.
                        app["transportId"]?.jsonPrimitive?.contentOrNull?.let { pendingTransport?.complete(it) }
                    }
                (status["volume"] as? JsonObject)?.get("level")?.jsonPrimitive?.floatOrNull?.let { lvl ->
                    _state.update { it.copy(volume = lvl) }
                }
            } else if (type == "LAUNCH_ERROR") {
                // App-Start verweigert – sonst wartet play() bis zum Timeout.
                pendingTransport?.completeExceptionally(
                    IllegalStateException("Cast-App konnte nicht gestartet werden"),
                )
            }
            // The PONG goes back to the sender of the PING without a requestId; a failed send is
            // ignored.
            NS_HEARTBEAT -> if (type == "PING") {
                runCatching { c.send(NS_HEARTBEAT, m.source, obj("PONG", withId = false)) }
            }
        }
    }

    /** Spielt [request] auf [deviceId]s Empfänger-App ([APP_ID]). */
    fun play(deviceId: String, request: PlaybackRequest, onStarted: () -> Unit = {}) {
        // An unknown device id returns silently without changing state.
        val dev = found[deviceId] ?: return
        scope.launch {
            // Each call gets its own deferred; its identity later tells the catch block whether
            // this attempt is still the current one.
            val ready = CompletableDeferred<String>()
            try {
                // The old session goes first, and this also stops the relay, so the relay is
                // started afresh below.
                disconnectActive()
                // Streams, die Header brauchen, laufen über den LAN-Relay.
                var contentId = request.url
                // needsRelay decides from the request's user agent and referrer, plus a fixed
                // agent string, whether the URL is replaced by a relay URL.
                if (HeaderRelay.needsRelay(request.userAgent, request.referrer, "ElreDex/2 (Windows)")) {
                    val proxied = if (relay.start()) {
                        relay.register(request.url, UserAgents.first(request.userAgent), request.referrer)
                    } else null
                    if (proxied == null) { // kein LAN/Port — lieber Fehler als headerloser Sendeversuch
                        // The relay is stopped even when start succeeded but register returned
                        // null.
                        relay.stop()
                        _state.update { it.copy(error = ERROR_RELAY_NO_LAN) }
                        return@launch
                    }
                    contentId = proxied
                }
                // Set before connecting so a quick RECEIVER_STATUS can already complete it.
                pendingTransport = ready
                // self lets the callbacks refer to the connection built in this same expression;
                // messages arriving before it is assigned are dropped by self?.let.
                var self: CastV2Connection? = null
                val c = CastV2Connection(
                    host = dev.host, port = dev.port,
                    onMessage = { m -> self?.let { handleMessage(it, m) } },
                    onDisconnect = { reason ->
                        // Empfänger getrennt → Sitzungsstatus zurücksetzen.
                        if (conn === self) {
                            // Runs only while this connection is still the current one, so a
                            // disconnect of a replaced connection cannot reset the newer session.
                            conn = null
                            heartbeat?.cancel()
                            watchdog?.cancel(); relay.stop()
                            // The disconnect reason replaces the error only when it is not null.
                            _state.update { it.copy(playing = false, connected = null, title = null,
                                error = reason ?: it.error) }
                        }
                    },
                ).also { self = it; conn = it }
                // The socket must be connected before any send.
                c.connect()
                // Opens the virtual connection to the platform receiver, which Cast V2 expects
                // before heartbeat and receiver messages.
                c.send(NS_CONNECTION, DEFAULT_RECEIVER, obj("CONNECT", withId = false))
                // Pings every 5 seconds; send failures are swallowed, and the disconnect paths
                // cancel the loop.
                heartbeat = scope.launch {
                    while (isActive) {
                        runCatching { c.send(NS_HEARTBEAT, DEFAULT_RECEIVER, obj("PING", withId = false)) }
                        delay(5_000)
                    }
                }
                c.send(NS_RECEIVER, DEFAULT_RECEIVER, obj("LAUNCH") { put("appId", APP_ID) })
                // Waits at most 15 seconds; a timeout or a LAUNCH_ERROR makes await throw, which
                // ends in the catch below.
                val tid = withTimeout(15_000) { ready.await() }
                transportId = tid
                // Media commands go to the app's own transport, which needs a virtual connection
                // of its own.
                c.send(NS_CONNECTION, tid, obj("CONNECT", withId = false))
                c.send(NS_MEDIA, tid, obj("LOAD") {
                    put("autoplay", true); put("currentTime", 0)
                    putJsonObject("media") {
                        put("contentId", contentId)
                        put("contentType", contentTypeFor(request))
                        // Live requests are announced as LIVE, everything else as BUFFERED.
                        put("streamType", if (request.isLive) "LIVE" else "BUFFERED")
                        putJsonObject("metadata") { put("metadataType", 0); put("title", request.title) }
                    }
                })
                // playing is set right after LOAD; later MEDIA_STATUS messages correct it.
                _state.update { it.copy(connected = dev.device, title = request.title, playing = true, error = null) }
                // contentId differs from the request URL only when the relay replaced it.
                if (contentId != request.url) {
                    // Sieht der Relay nach RELAY_CHECK_MS keinen Request, blockiert vermutlich
                    // eine Firewall den Datenpfad → erkennbarer Fehler.
                    watchdog = scope.launch {
                        delay(RELAY_CHECK_MS)
                        // E.g. 20 seconds after LOAD with the relay running and 0 requests served,
                        // the firewall error is shown; disconnectActive cancels this check
                        // earlier.
                        if (relay.isRunning && relay.requestCount == 0) {
                            _state.update { it.copy(error = ERROR_RELAY_FIREWALL, playing = false) }
                        }
                    }
                }
                // onStarted runs on an IO thread of the scope, not on the caller's thread.
                onStarted()
            } catch (e: Exception) {
                // A newer play or a stop has already replaced this session; leave it alone.
                if (pendingTransport !== ready) return@launch
                // Clears the half-built session, including relay and heartbeat, before reporting
                // the error.
                disconnectActive()
                _state.update { it.copy(error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    /**
     * The command is sent only when transport and media session are known, but the state switches
     * to not playing either way.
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
     * Out-of-range levels are clamped, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.
     */
    fun setVolume(level: Float) = withActive { c ->
        val v = level.coerceIn(0f, 1f)
        c.send(NS_RECEIVER, DEFAULT_RECEIVER, obj("SET_VOLUME") { putJsonObject("volume") { put("level", v) } })
        _state.update { it.copy(volume = v) }
    }

    fun stop() {
        // Runs on the scope so the closing sends and the socket close stay off the caller's
        // thread.
        scope.launch { disconnectActive(); _state.update { it.copy(playing = false, connected = null, title = null) } }
    }

    /** Sendet einen Media-Befehl, sofern Transport und Media-Session bekannt sind. */
    private fun mediaCommand(c: CastV2Connection, type: String) {
        // Before the first MEDIA_STATUS both IDs may be missing, and then nothing is sent.
        val t = transportId ?: return
        val ms = mediaSessionId ?: return
        c.send(NS_MEDIA, t, obj(type) { put("mediaSessionId", ms) })
    }

    private fun withActive(block: (CastV2Connection) -> Unit) {
        // The connection is captured at call time; with none, the call does nothing and reports no
        // error, while send failures become a state error.
        val c = conn ?: return
        scope.launch {
            try {
                block(c)
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    private fun disconnectActive() {
        // Watchdog and relay are stopped even when there is no connection to close.
        watchdog?.cancel(); watchdog = null; relay.stop()
        val c = conn ?: return
        conn = null
        heartbeat?.cancel(); heartbeat = null
        // A null pendingTransport tells a still-running play that it has been superseded.
        pendingTransport = null
        try {
            // Erst die Cast-App stoppen, dann die Cast-Verbindung schließen.
            sessionId?.let { c.send(NS_RECEIVER, DEFAULT_RECEIVER, obj("STOP") { put("sessionId", it) }) }
            transportId?.let { c.send(NS_CONNECTION, it, obj("CLOSE", withId = false)) }
            c.send(NS_CONNECTION, DEFAULT_RECEIVER, obj("CLOSE", withId = false))
        } catch (_: Exception) {}
        c.closeQuietly()
        // The IDs are cleared only after closing because the closing messages above use them.
        transportId = null; sessionId = null; mediaSessionId = null
    }

    /**
     * The session goes first, then the mDNS instances; cancelling the scope ends any heartbeat,
     * watchdog or pending play.
     */
    override fun close() { disconnectActive(); shutdownMdns(); scope.cancel() }

    companion object {
        /**
         * The mDNS service type under which Cast receivers announce themselves.
         */
        private const val SERVICE_TYPE = "_googlecast._tcp.local."
        const val APP_ID = "CC1AD845"  // eigene Web-Receiver-App
        /**
         * Destination id of the platform receiver, used for connection, heartbeat and receiver
         * messages.
         */
        private const val DEFAULT_RECEIVER = "receiver-0"
        private const val NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        private const val NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        private const val NS_RECEIVER = "urn:x-cast:com.google.cast.receiver"
        private const val NS_MEDIA = "urn:x-cast:com.google.cast.media"

        /**
         * Fehler-Token für App-Shell: der Web-Stream läuft, aber der Datenpfad über den
         * LAN-Relay stockt komplett — typisch Windows-Firewall oder Client-Isolation.
         */
        const val ERROR_RELAY_FIREWALL = "relay:firewall"

        /** Fehler-Token für App-Shell: Web-Relay konnte keinen LAN-Port öffnen. */
        const val ERROR_RELAY_NO_LAN = "relay:no-lan"

        /**
         * 20 seconds for the relay watchdog.
         */
        private const val RELAY_CHECK_MS = 20_000L

        /** MIME-Typ für LOAD, abgeleitet aus der Dateiendung der URL (ohne Query). */
        fun contentTypeFor(request: PlaybackRequest): String {
            val path = request.url.substringBefore('?').lowercase(Locale.ROOT)
            return when {
                path.endsWith(".m3u8") -> "application/x-mpegURL"
                path.endsWith(".mpd") -> "application/dash+xml"
                path.endsWith(".mkv") -> "video/x-matroska"
                path.endsWith(".webm") -> "video/webm"
                path.endsWith(".mp4") || path.endsWith(".m4v") -> "video/mp4"
                // With no known extension, live streams are sent as MPEG-TS and all others as MP4.
                request.isLive -> "video/mp2t"
                else -> "video/mp4"
            }
        }
    }
}
