/*
 * Drives DesktopCast against a fake Cast receiver on a loopback TLS socket through a whole
 * session: connect, launch the media app, connect to its transport, load the stream, pause and
 * stop. The receiver thread records every incoming message in a queue and answers by message type.
 * The test thread takes messages from that queue in order with next, so each assertion expects a
 * message later than the one before. Cast state reaches the test through cast.state, a flow it
 * waits on with timeouts.
 */
package com.elredex.desktop.app

import com.elredex.desktop.ui.PlaybackRequest
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopCastTest {

    /**
     * A fake receiver on loopback answers like a Cast device: play launches the media app, loads the
     * URL on its transport and shows the device as connected; pause and stop reach the receiver.
     */
    @Test
    fun castsToReceiverAndControlsPlayback(@TempDir dir: File) {
        val server = selfSignedServer(dir)
        val got = LinkedBlockingQueue<CastMessage>()
        // The fake receiver runs on a daemon thread and accepts a single sender connection.
        thread(isDaemon = true) {
            runCatching { server.accept().use { s ->
                val input = DataInputStream(s.inputStream)
                val out = DataOutputStream(s.outputStream)
                fun reply(ns: String, src: String, json: String) {
                    val b = CastProto.encode(CastMessage(src, "sender-0", ns, json))
                    // Length and body go out together under one lock on the output stream.
                    synchronized(out) { out.writeInt(b.size); out.write(b); out.flush() }
                }
                // Holds the JSON of the launched application. It stays empty until LAUNCH, so
                // receiver status lists no application before the launch and one with transport t1
                // after it.
                var app = ""
                fun status(id: String, level: Double) = reply(NS + "receiver", "receiver-0",
                    """{"type":"RECEIVER_STATUS","requestId":$id,"status":{"applications":[$app],"volume":{"level":$level}}}""")
                fun media(id: String, state: String) = reply(NS + "media", "t1",
                    """{"type":"MEDIA_STATUS","requestId":$id,"status":[{"mediaSessionId":7,"playerState":"$state"}]}""")
                while (true) {
                    val m = CastProto.decode(ByteArray(input.readInt()).also { input.readFully(it) })
                    got.add(m)
                    val p = CastV2Connection.parse(m.payload)!!
                    // The request id is echoed back as its raw JSON text, or 0 when the message
                    // has none.
                    val id = p["requestId"]?.toString() ?: "0"
                    // A CONNECT to the receiver triggers a PING, which the sender must answer.
                    // GET_STATUS and LAUNCH get receiver status, LOAD and PAUSE get media status
                    // with session 7, and other types get no reply.
                    when (p["type"]!!.jsonPrimitive.content) {
                        "CONNECT" -> if (m.destination == "receiver-0") reply(NS + "tp.heartbeat", "receiver-0", """{"type":"PING"}""")
                        "GET_STATUS" -> status(id, 1.0)
                        "LAUNCH" -> {
                            app = """{"appId":${p["appId"]},"sessionId":"s1","transportId":"t1","namespaces":[{"name":"${NS}media"}]}"""
                            status(id, 1.0)
                        }
                        // After a load a receiver reports the media, then its own status (here a new volume).
                        "LOAD" -> { media(id, "PLAYING"); status("0", 0.5) }
                        "PAUSE" -> media(id, "PAUSED")
                    }
                }
            } } // ends when the sender closes
        }
        val seen = mutableListOf<CastMessage>()
        // Waits up to 10 s in total for a message of the given type. Messages of other types are
        // consumed and kept in seen. On a timeout poll returns null, so the !! fails the test.
        fun next(type: String): CastMessage {
            val end = System.nanoTime() + 10_000_000_000
            while (true) {
                val m = got.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)!!
                seen += m
                if (CastV2Connection.parse(m.payload)!!["type"]!!.jsonPrimitive.content == type) return m
            }
        }
        fun json(m: CastMessage): JsonObject = CastV2Connection.parse(m.payload)!!

        DesktopCast().use { cast ->
            cast.addDeviceForTest("tv", "Living room", "127.0.0.1", server.localPort)
            val url = "http://127.0.0.1:9/live/stream.m3u8"
            val started = LinkedBlockingQueue<Unit>()
            cast.play("tv", PlaybackRequest(url, "News", isLive = true)) { started.add(Unit) }

            // The expected order is CONNECT on the connection namespace, then LAUNCH of the media
            // app id, then a second CONNECT to transport t1 taken from the receiver status, then
            // LOAD.
            assertEquals(NS + "tp.connection", next("CONNECT").namespace)
            assertEquals("CC1AD845", json(next("LAUNCH"))["appId"]!!.jsonPrimitive.content)
            assertEquals("t1", next("CONNECT").destination)
            val load = next("LOAD")
            assertEquals(NS + "media" to "t1", load.namespace to load.destination)
            val media = json(load)["media"]!!.jsonObject
            // The .m3u8 URL is sent with the HLS content type, and isLive maps to stream type
            // LIVE.
            assertEquals(listOf(url, "application/x-mpegURL", "LIVE"),
                listOf("contentId", "contentType", "streamType").map { media[it]!!.jsonPrimitive.content })
            // The play callback must run within 10 s.
            started.poll(10, TimeUnit.SECONDS)!!
            // The receiver's PING after CONNECT is answered.
            assertEquals(true, seen.any { it.payload == """{"type":"PONG"}""" && it.destination == "receiver-0" })
            // Volume 0.5 comes after the media status, so the media session is known from here on.
            val playing = runBlocking { withTimeout(10_000) { cast.state.first { it.connected != null && it.volume == 0.5f } } }
            assertEquals(Triple("Living room", "News", true), Triple(playing.connected!!.name, playing.title, playing.playing))

            cast.pause()
            // PAUSE carries the media session id 7 from the receiver's media status.
            assertEquals("7", json(next("PAUSE"))["mediaSessionId"].toString())
            cast.stop()
            // STOP names the application session s1 from the launch status. The fake sends nothing
            // back, and the state must then drop the connection with no error.
            assertEquals("s1", json(next("STOP"))["sessionId"]!!.jsonPrimitive.content)
            assertEquals(null, runBlocking { withTimeout(10_000) { cast.state.first { it.connected == null } } }.error)
        }
        server.close()
    }

    /** A TLS server socket on loopback with a fresh self-signed certificate, as a receiver has. */
    private fun selfSignedServer(dir: File): SSLServerSocket {
        // Uses keytool from the running JDK to make a P-256 EC key pair in a PKCS12 file valid for
        // one day. Its output is drained before waiting so that a full pipe cannot stall it.
        val ks = File(dir, "r.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "r", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=receiver", "-validity", "1", "-storetype", "PKCS12",
            "-keystore", ks.path, "-storepass", "secret", "-keypass", "secret",
        ).redirectErrorStream(true).start()
        p.inputStream.readAllBytes()
        assertEquals(0, p.waitFor())
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }
        // Only key managers are set, because this server side needs no trust managers. The socket
        // uses port 0 and backlog 1 on the loopback address.
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        return ctx.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress()) as SSLServerSocket
    }

    /**
     * Prefix shared by every Cast namespace used here.
     */
    private companion object { const val NS = "urn:x-cast:com.google.cast." }
}
