package com.elredex.desktop.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Eine CASTV2-Verbindung zu einem Empfänger: TLS-Socket, auf dem jede Nachricht als
 * 4-Byte-Längenpräfix (big endian) plus [CastProto]-kodierte [CastMessage] läuft.
 * Ein Lese-Thread meldet eingehende Nachrichten an [onMessage] und das Ende der
 * Verbindung an [onDisconnect] (Grund null bei regulärem Ende durch die Gegenseite).
 */
internal class CastV2Connection(
    private val host: String,
    private val port: Int,
    private val onMessage: (CastMessage) -> Unit,
    private val onDisconnect: (reason: String?) -> Unit,
) {
    @Volatile private var socket: SSLSocket? = null
    private var out: DataOutputStream? = null
    @Volatile private var closed = false

    /** Baut die TLS-Verbindung auf und startet den Lese-Thread; wirft bei Fehlern. */
    fun connect() {
        val ctx = SSLContext.getInstance("TLS")
        // Cast-Empfänger weisen sich mit selbstsignierten Zertifikaten aus, die keine
        // Zertifizierungsstelle bestätigt; jeder Sender nimmt sie daher an.
        ctx.init(null, arrayOf(AcceptReceiverCertificate), SecureRandom())
        val s = ctx.socketFactory.createSocket() as SSLSocket
        try {
            s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            s.startHandshake()
        } catch (e: Exception) {
            runCatching { s.close() }
            throw e
        }
        socket = s
        out = DataOutputStream(s.outputStream.buffered())
        Thread({ readLoop(s) }, "cast-v2-reader").apply { isDaemon = true }.start()
    }

    /** Sendet [payload] als JSON-Nachricht von "sender-0" an [destinationId]. */
    fun send(namespace: String, destinationId: String, payload: JsonObject) {
        val bytes = CastProto.encode(CastMessage(SENDER, destinationId, namespace, payload.toString()))
        val o = out ?: error("Nicht verbunden")
        synchronized(o) {
            o.writeInt(bytes.size)
            o.write(bytes)
            o.flush()
        }
    }

    /** Schließt den Socket; der Lese-Thread endet dann ohne [onDisconnect]. */
    fun closeQuietly() {
        closed = true
        runCatching { socket?.close() }
    }

    private fun readLoop(s: SSLSocket) {
        val input = DataInputStream(s.inputStream.buffered())
        val reason = try {
            while (true) {
                val len = input.readInt()
                require(len in 0..MAX_FRAME) { "Ungueltige Laenge" }
                val frame = ByteArray(len)
                input.readFully(frame)
                onMessage(CastProto.decode(frame))
            }
            null
        } catch (_: EOFException) {
            null
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
        runCatching { s.close() }
        if (!closed) onDisconnect(reason)
    }

    private object AcceptReceiverCertificate : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        private const val SENDER = "sender-0"
        private const val CONNECT_TIMEOUT_MS = 5_000
        // CASTV2 caps a message at 64 KiB.
        private const val MAX_FRAME = 65_536

        /** Liest einen JSON-Payload; null, wenn er kein JSON-Objekt ist. */
        fun parse(payload: String): JsonObject? =
            runCatching { Json.parseToJsonElement(payload) as? JsonObject }.getOrNull()
    }
}
