package com.elredex.desktop.app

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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CastV2ConnectionTest {

    /** A receiver with a self-signed certificate: frames go both ways, then its close is reported. */
    @Test
    fun framesRoundTripOverTlsWithSelfSignedReceiver(@TempDir dir: File) {
        val server = selfSignedServer(dir)
        val received = LinkedBlockingQueue<CastMessage>()
        thread(isDaemon = true) {
            server.accept().use { s ->
                val input = DataInputStream(s.inputStream)
                val frame = ByteArray(input.readInt()).also { input.readFully(it) }
                received.add(CastProto.decode(frame))
                val reply = CastProto.encode(CastMessage("receiver-0", "sender-0", "ns", """{"type":"PONG"}"""))
                DataOutputStream(s.outputStream).apply { writeInt(reply.size); write(reply); flush() }
            }
        }
        val messages = LinkedBlockingQueue<CastMessage>()
        val reasons = LinkedBlockingQueue<String>()
        val c = CastV2Connection("127.0.0.1", server.localPort, { messages.add(it) }, { reasons.add(it ?: "eof") })
        c.connect()
        c.send("ns", "receiver-0", buildJsonObject { put("type", "PING") })

        val sent = received.poll(10, TimeUnit.SECONDS)!!
        assertEquals(CastMessage("sender-0", "receiver-0", "ns", """{"type":"PING"}"""), sent)
        val reply = messages.poll(10, TimeUnit.SECONDS)!!
        assertEquals("PONG", CastV2Connection.parse(reply.payload)!!["type"]!!.jsonPrimitive.content)
        assertEquals("eof", reasons.poll(10, TimeUnit.SECONDS))
        assertNull(CastV2Connection.parse("not json"))
        server.close()
    }

    internal fun selfSignedServer(dir: File): SSLServerSocket {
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
        val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        return ctx.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress()) as SSLServerSocket
    }
}
