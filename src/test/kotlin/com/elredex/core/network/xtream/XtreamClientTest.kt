package com.elredex.core.network.xtream

import com.elredex.core.network.HttpStatusException
import com.elredex.core.network.json.C0reNetworkJson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class XtreamClientTest {
    @Test
    fun `login and live streams are read from the panel api, a refused login throws 401`() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/player_api.php") { ex ->
            val q = ex.requestURI.query
            val body = when {
                "password=secret" !in q -> """{"user_info":{"auth":0}}"""
                "action=get_live_streams" in q ->
                    """[{"num":"3","name":"Eins","stream_id":"101","stream_icon":"","epg_channel_id":"eins.de",""" +
                        """"category_id":"7","tv_archive":1,"tv_archive_duration":"2"},{"name":"no id"}]"""
                else -> """{"user_info":{"auth":1,"status":"Active","exp_date":"1767225600"},"server_info":{}}"""
            }.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val client = XtreamClient(OkHttpClient(), C0reNetworkJson.default, Dispatchers.IO)
            val login = XtreamLogin("http://127.0.0.1:${server.address.port}/", "user", "secret")
            runBlocking {
                assertEquals(1_767_225_600_000L, client.authenticate(login).expiresAtMs)
                assertEquals(
                    listOf(XtreamStream(101, "Eins", null, "7", 3, "eins.de", 2, null, null, null)),
                    client.liveStreams(login),
                )
                val refused = assertThrows<HttpStatusException> { client.authenticate(login.copy(password = "wrong")) }
                assertEquals(401, refused.code)
            }
            assertEquals("${login.base}/movie/user/secret/9.mkv", client.movieUrl(login, 9, "mkv"))
        } finally {
            server.stop(0)
        }
    }
}
