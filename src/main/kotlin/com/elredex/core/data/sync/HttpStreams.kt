package com.elredex.core.data.sync

import com.elredex.core.network.HttpStatusException
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Opens playlists and guides as streams: http(s) URLs through the shared OkHttpClient, anything
 * else through a [LocalContentOpener]. Gzip content (a `.gz` file or body) is unpacked on the fly.
 */
class HttpStreams(private val okHttp: OkHttpClient) {
    /**
     * Opens [url] sending [userAgent]; a non-2xx answer throws [HttpStatusException]. The caller
     * closes the stream.
     */
    suspend fun open(url: String, userAgent: String? = null, local: LocalContentOpener = FileLocalContentOpener): InputStream =
        runInterruptible(Dispatchers.IO) {
            val raw = if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
                val request = Request.Builder().url(url).apply { userAgent?.let { header("User-Agent", it) } }.build()
                val response = okHttp.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    throw HttpStatusException(response.code)
                }
                response.body.byteStream()
            } else {
                local.open(url)
            }
            gunzipped(BufferedInputStream(raw))
        }

    /** [input] unpacked when it starts with the gzip magic bytes, else as is. */
    private fun gunzipped(input: BufferedInputStream): InputStream {
        input.mark(2)
        val gzip = input.read() == 0x1f && input.read() == 0x8b
        input.reset()
        return if (gzip) GZIPInputStream(input) else input
    }
}
