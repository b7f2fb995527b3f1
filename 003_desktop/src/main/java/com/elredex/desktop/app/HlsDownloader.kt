/*
 * Downloads an HLS video-on-demand stream into files derived from a stem path. The entry playlist
 * is fetched once: if it is a master playlist, one variant and its separate audio and subtitle
 * renditions become tracks; otherwise it is used as a single media playlist. All tracks run
 * concurrently. Within a track, segments are fetched in parallel into temporary files but appended
 * to the track's .part file strictly in playlist order. All HTTP goes through open, which rotates
 * user agents, and retrying, which adds backoff and converts failures to HlsException; diskLow
 * depends on spaceDir, which download sets.
 */
package com.elredex.desktop.app

import com.elredex.core.model.UserAgents
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Laedt HLS-VoD-Streams als Datei: Media-Playlists mit Byte-Ranges,
 * Init-Segmenten (EXT-X-MAP) und AES-128, Segmente parallel geladen und
 * in Reihenfolge in *.part-Dateien geschrieben.
 */
class HlsDownloader(
    private val client: OkHttpClient,
    userAgents: List<String> = emptyList(),
    private val referrer: String? = null,
    /** Parallele Segment-Downloads. */
    private val parallel: Int = 3,
    /** Bevorzugte Hoechsthoehe der Variante (Zeilen). */
    private val maxHeight: Int? = null,
    /** Backoff-Basis der Wiederholungen in ms. */
    private val retryDelayMs: Long = 500,
    /** Mindestfreier Platz im Zielverzeichnis in Bytes. */
    private val minFreeBytes: Long = 8L shl 20,
) {
    /**
     * A single null entry keeps indexing valid when no user agents are given; open then sends no
     * User-Agent header.
     */
    private val agents = userAgents.ifEmpty { listOf(null) }
    /**
     * Shared by all requests and coroutines; open leaves it at the agent it stopped on, so later
     * requests start from there.
     */
    @Volatile private var agentIdx = 0

    /**
     * Directory whose free space diskLow checks; while null, diskLow reports false.
     */
    @Volatile private var spaceDir: File? = null

    /**
     * Returns the first track's target, which is the video track or the single media playlist,
     * plus whether that path is a symbolic link.
     */
    suspend fun download(
        playlistUrl: String,
        stem: File,
        onProgress: (HlsProgress) -> Unit = {},
    ): HlsResult = withContext(Dispatchers.IO) {
        // Nur VoD-Playlists (mit #EXT-X-ENDLIST) werden geladen.
        suspend fun resolveVod(uri: String): HlsMediaPlaylist? =
            HlsParser.parseMedia(fetchText(uri), uri)?.takeIf { it.endList }

        // The same text is parsed as master and, failing that, as media playlist, so it is fetched
        // only once.
        val full = fetchText(playlistUrl)
        val master = HlsParser.parseMaster(full, playlistUrl)
        // A stem without a parent resolves to the current directory.
        val dir = stem.parentFile ?: File(".")
        spaceDir = dir

        val tracks = mutableListOf<Track>()
        if (master != null && master.variants.isNotEmpty()) {
            val limit = maxHeight
            // With maxHeight set, picks the highest-bandwidth variant whose height is unknown or
            // within the limit; otherwise the lowest-bandwidth variant. Example: 360p/800k,
            // 720p/2M and 1080p/5M with limit 720 give 720p/2M, while limit 240 filters out every
            // variant and falls back to 360p/800k.
            val variant = limit?.let { h -> master.variants.filter { it.height == null || it.height <= h } }
                ?.maxByOrNull { it.bandwidth }
                ?: master.variants.minBy { it.bandwidth }
            // Only a non-VoD video variant is fatal; audio or subtitle renditions that are not VoD
            // are skipped without error.
            val playlist = resolveVod(variant.uri) ?: throw HlsException(HlsFailure.LIVE, "Live-Stream nicht unterstuetzt")
            val ext = HlsParser.detectExtension(playlist, variant.uri)
            // The video target drops the tag and lands at stem.ext, while audio and subtitle
            // targets keep A or S in their names.
            tracks += Track("V", playlist, ext, File("$stem.V.$ext.part"), File("$stem.$ext"))
            // Media-Spuren mit eigener URI getrennt laden.
            variant.audio?.let { a ->
                resolveVod(a.uri)?.let { ap ->
                    val aext = HlsParser.detectExtension(ap, a.uri)
                    tracks += Track("A", ap, aext, File("$stem.A.$aext.part"), File("$stem.A.$aext"))
                }
            }
            variant.subtitles?.let { s ->
                resolveVod(s.uri)?.let { sp ->
                    val sext = HlsParser.detectExtension(sp, s.uri)
                    tracks += Track("S", sp, sext, File("$stem.S.$sext.part"), File("$stem.S.$sext"))
                }
            }
        } else {
            // A media playlist without segments is INVALID, and one without ENDLIST is LIVE.
            val playlist = HlsParser.parseMedia(full, playlistUrl) ?: throw HlsException(HlsFailure.INVALID, "Keine Segmente")
            if (!playlist.endList) throw HlsException(HlsFailure.LIVE, "Live-Stream nicht unterstuetzt")
            val ext = HlsParser.detectExtension(playlist, playlistUrl)
            tracks += Track("V", playlist, ext, File("$stem.V.$ext.part"), File("$stem.$ext"))
        }

        // Holds per-segment files for all tracks; it is removed only after every rename succeeds.
        val tmpDir = File("$stem.tmp").apply { mkdirs() }
        // Keyed by track tag and guarded by lock, because emit is called from concurrently running
        // track coroutines.
        val current = HashMap<String, Int>()
        val total = HashMap<String, Int>()
        var announced = -1
        val lock = Any()
        // Progress is measured from the real size of all .part files on disk, not from segment
        // counts.
        fun totalBytes(): Long = tracks.sumOf { if (it.part.isFile) it.part.length() else 0L }
        fun emit(tag: String, done: Int, count: Int) = synchronized(lock) {
            current[tag] = done; total[tag] = count
            // A callback fires only when the combined size reaches a new whole MiB. At 3.5 MiB the
            // step is 3, and nothing more is emitted until 4 MiB.
            val step = (totalBytes() shr 20).toInt()
            if (step > announced) { announced = step; onProgress(HlsProgress(step, null, current.toMap(), total.toMap())) }
        }
        // Waits for every track. If one track throws, the others are cancelled and the exception
        // propagates before any rename.
        coroutineScope {
            for (t in tracks) launch {
                // runTrack appends and takes its starting length from the file, so deleting it
                // first makes each download start empty.
                t.part.delete()
                runTrack(t, 0, tmpDir) { n, _ -> emit(t.tag, n, t.playlist.segments.size) }
            }
        }
        // Runs only after all tracks succeeded. An existing target is deleted first because
        // renameTo can fail when the destination exists.
        for (t in tracks) {
            t.part.parentFile?.mkdirs()
            t.target.delete()
            if (!t.part.renameTo(t.target)) throw IOException("Umbenennen fehlgeschlagen: ${t.part}")
        }
        tmpDir.deleteRecursively()
        val target = tracks[0].target
        HlsResult(target, Files.isSymbolicLink(target.toPath()))
    }

    private class Track(
        val tag: String,
        val playlist: HlsMediaPlaylist,
        val ext: String,
        val part: File,
        val target: File,
    )

    /**
     * Laedt ab Segmentindex [start] mit hoechstens [parallel] gleichzeitigen
     * Downloads; pro Segment wird ein [Deferred] in einer Queue in
     * Segmentreihenfolge abgelegt und nacheinander an [Track.part] angehaengt.
     * Ein Init-Segment (EXT-X-MAP) wird bei jedem Wechsel vorangestellt.
     * [committed] erhaelt nach jedem Segment den naechsten Index und die
     * Gesamtlaenge.
     */
    private suspend fun runTrack(t: Track, start: Int, tmpDir: File, committed: (Int, Long) -> Unit) {
        val segs = t.playlist.segments
        if (start >= segs.size) return
        /**
         * Starts from the existing part length, so committed reports the cumulative file length
         * even when start is above 0.
         */
        var len = if (t.part.isFile) t.part.length() else 0L
        /**
         * When starting past index 0, the previous segment's map counts as already written, so its
         * init segment is not repeated.
         */
        var lastMap: String? = if (start > 0) segs[start - 1].map?.ident else null
        FileOutputStream(t.part, true).use { out ->
            coroutineScope {
                // Permits bound the segments that are fetched but not yet appended; values below 1
                // are raised to 1.
                val sem = Semaphore(parallel.coerceAtLeast(1))
                // With unlimited capacity, send never suspends; only the semaphore slows the
                // producer.
                val queue = Channel<Pair<Int, Deferred<File>>>(Channel.UNLIMITED)
                // The producer enqueues in index order, so the consumer appends in order whichever
                // fetch finishes first. With parallel 3, segments 0 to 2 start at once, and
                // segment 3 waits until segment 0 is appended.
                launch {
                    for (i in start until segs.size) {
                        sem.acquire()
                        val dest = File(tmpDir, "${t.tag}$i.tmp")
                        queue.send(i to async { fetchSegment(segs[i], dest) })
                    }
                    queue.close()
                }
                // A failed fetch throws at await, which cancels the producer and the remaining
                // fetches through the scope.
                for ((i, def) in queue) {
                    val n = def.await()
                    val seg = segs[i]
                    // An init segment is fetched here, one at a time, only when its ident differs
                    // from the last one written. Its IV falls back to one derived from this
                    // segment's sequence number.
                    seg.map?.let { m ->
                        if (m.ident != lastMap) {
                            val init = File(tmpDir, "${t.tag}$i.init")
                            fetchTo(m.url, m.length, m.offset, m.keyUrl,
                                m.keyIv ?: HlsParser.ivFromSequence(seg.sequence), init)
                            len += appendTo(out, init)
                            lastMap = m.ident
                        }
                    }
                    len += appendTo(out, n)
                    // Releasing only after appending keeps at most parallel temporary segment
                    // files on disk.
                    sem.release()
                    committed(i + 1, len)
                }
            }
        }
    }

    /** Haengt [file] an [out], loescht es und liefert seine Laenge. */
    private fun appendTo(out: OutputStream, file: File): Long {
        try {
            file.inputStream().use { input ->
                @Suppress("BlockingMethodInNonBlockingContext")
                input.copyTo(out, 64 * 1024)
            }
            // Flushing inside the try makes write errors such as a full disk show up here.
            out.flush()
        } catch (ex: IOException) {
            // An IOException becomes DISK_FULL only when free space is below the minimum;
            // otherwise it is rethrown unchanged.
            if (diskLow()) throw HlsException(HlsFailure.DISK_FULL, "Zu wenig Speicherplatz", ex)
            throw ex
        }
        // The length is read before the file is deleted.
        val n = file.length()
        file.delete()
        return n
    }

    /**
     * Laedt ein Segment (ggf. AES-128-verschluesselt) nach [dest]; ohne
     * angegebene IV wird sie aus der Sequenznummer gebildet.
     */
    private suspend fun fetchSegment(seg: HlsSegment, dest: File): File {
        // An IV is built only for keyed segments; unkeyed ones pass null, and fetchTo then builds
        // no cipher.
        val iv = seg.key?.let { it.iv ?: HlsParser.ivFromSequence(seg.sequence) }
        fetchTo(seg.url, seg.length, seg.offset, seg.key?.url, iv, dest)
        return dest
    }

    private suspend fun fetchTo(url: String, length: Long?, offset: Long?, keyUrl: String?, iv: ByteArray?, dest: File) {
        // Checks space before any network work starts.
        if (diskLow()) throw HlsException(HlsFailure.DISK_FULL, "Zu wenig Speicherplatz")
        // The key is fetched outside this retry loop, because keyBytes retries and caches on its
        // own.
        val key = keyUrl?.let { keyBytes(it) }
        retrying {
            val from = offset ?: 0L
            // HTTP ranges are inclusive: offset 1000 with length 500 gives bytes=1000-1499.
            // Without a length, no Range header is sent and the offset is ignored.
            val range = length?.let { "bytes=$from-${from + it - 1}" }
            open(url, range).use { resp ->
                val body = resp.body ?: throw IOException("empty")
                var input: InputStream = body.byteStream()
                // Server ohne Range-Unterstuetzung liefert die ganze Datei.
                if (length != null && resp.code != 206) {
                    // When the response is not 206, the wanted slice is cut out locally by
                    // skipping offset bytes and then limiting the stream to length bytes.
                    skipFully(input, from)
                    input = BoundedInputStream(input, length)
                }
                if (key != null) {
                    // Decryption wraps the sliced stream, so the range refers to ciphertext. The
                    // cipher strips the padding, so dest holds plaintext.
                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                        init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv ?: ByteArray(16)))
                    }
                    input = CipherInputStream(input, cipher)
                }
                // dest is rewritten on each attempt, so a retry never appends to partial data.
                dest.outputStream().use { input.copyTo(it, 64 * 1024) }
            }
        }
    }

    /** Ueberspringt genau [count] Bytes; ein vorzeitiges Ende ist ein Fehler. */
    private fun skipFully(input: InputStream, count: Long) {
        val buf = ByteArray(8192)
        var left = count
        while (left > 0) {
            // Each read asks for no more than the remaining count, so no bytes past the offset are
            // consumed.
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw IOException("eof")
            left -= n
        }
    }

    private companion object {
        /**
         * Counts all attempts including the first, which allows at most two retries.
         */
        const val MAX_ATTEMPTS = 3

        /** Obergrenze fuer Playlist-Antworten mit Content-Length. */
        const val MAX_PLAYLIST_BYTES = 16L shl 20
    }

    /** Begrenzt [inner] auf hoechstens [left] Bytes. */
    private class BoundedInputStream(private val inner: InputStream, private var left: Long) : InputStream() {
        override fun read(): Int {
            if (left <= 0) return -1
            val b = inner.read()
            if (b >= 0) left--
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            // Caps each request at the remaining count and returns -1 once it reaches zero, even
            // if the inner stream has more.
            val n = inner.read(b, off, minOf(len.toLong(), left).toInt())
            if (n > 0) left -= n
            return n
        }
    }

    /**
     * Liest einen AES-Schluessel mit denselben Wiederholungen wie Segmente
     * und cached ihn pro URL.
     */
    private suspend fun keyBytes(url: String): ByteArray {
        // Lookup and store are separately locked, so concurrent callers for one URL may both
        // download the key; the later store overwrites the earlier one.
        synchronized(keyCache) { keyCache[url] }?.let { return it }
        val bytes = retrying {
            open(url, null).use { resp ->
                val body = resp.body ?: throw IOException("empty")
                body.bytes()
            }
        }
        // Checked after retrying, so a key of the wrong length fails at once as INVALID.
        if (bytes.size != 16) throw HlsException(HlsFailure.INVALID, "Ungueltiger AES-128-Schluessel")
        synchronized(keyCache) { keyCache[url] = bytes }
        return bytes
    }

    private val keyCache = HashMap<String, ByteArray>()

    private suspend fun fetchText(url: String): String {
        return retrying {
            open(url, null).use { resp ->
                val body = resp.body ?: throw IOException("empty")
                // Zu grosse Antworten ablehnen, damit ein falscher Endpunkt
                // nicht den Heap fuellt.
                if (body.contentLength() > MAX_PLAYLIST_BYTES) throw HlsException(HlsFailure.INVALID, "Playlist zu gross")
                // contentLength is -1 when the size is undeclared, which passes the check, so only
                // declared sizes are limited.
                body.string()
            }
        }
    }

    private fun open(url: String, range: String?): Response {
        // Antworten mit einem Code aus PLAYBACK_RETRY_CODES fallen auf den
        // naechsten User-Agent zurueck; der zuletzt genutzte Index bleibt
        // fuer spaetere Anfragen erhalten.
        var idx = agentIdx.coerceIn(0, agents.lastIndex)
        var resp: Response
        while (true) {
            val req = Request.Builder().url(url).apply {
                agents[idx]?.let { header("User-Agent", it) }
                referrer?.let { header("Referer", it) }
                range?.let { header("Range", it) }
            }.build()
            // Blocking call; download runs all of its work on Dispatchers.IO.
            resp = client.newCall(req).execute()
            // Moves on only for codes in that set and only while agents remain; the last agent's
            // response is kept whatever its code. With three agents starting at 0, such codes on
            // agents 0 and 1 end the loop on agent 2.
            if (resp.code !in UserAgents.PLAYBACK_RETRY_CODES || idx >= agents.lastIndex) break
            resp.close()
            idx++
        }
        agentIdx = idx
        // Failed responses are closed here, so callers only receive successful responses and must
        // close them.
        if (!resp.isSuccessful) {
            val code = resp.code
            resp.close()
            throw HttpStatusException(code)
        }
        return resp
    }

    private class HttpStatusException(val code: Int) : IOException("HTTP $code") {
        /**
         * Codes such as 404 are not retryable and fail on the first attempt.
         */
        val retryable: Boolean get() = code >= 500 || code == 408 || code == 429
    }

    /**
     * Fuehrt [block] mit kurzem Exponential-Backoff aus, wiederholt aber
     * nur Transport-Fehler und wiederholbare HTTP-Fehler (5xx/408/429);
     * andere HTTP-Fehler und [HlsException] scheitern sofort.
     */
    private suspend fun <T> retrying(block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (ce: CancellationException) {
                // Cancellation is rethrown before anything else, so it is never counted as a
                // failure or delayed.
                throw ce
            } catch (fatal: HlsException) {
                // Caught before the IOException branch, so HlsException thrown inside block is
                // never retried.
                throw fatal
            } catch (e: IOException) {
                // Zu wenig Platz ist kein Wiederhol-Fall.
                if (diskLow()) throw HlsException(HlsFailure.DISK_FULL, "Zu wenig Speicherplatz", e)
                // Transport errors that are not HTTP status errors are always retryable.
                val retryable = e !is HttpStatusException || e.retryable
                attempt++
                if (!retryable || attempt >= MAX_ATTEMPTS) {
                    throw HlsException(HlsFailure.NETWORK, e.message ?: "Netzwerkfehler", e)
                }
                // The wait doubles per failure: with 500 ms it is 500 ms, then 1000 ms, and the
                // third failure throws.
                delay(retryDelayMs shl (attempt - 1))
            }
        }
    }

    /** Prueft den freien Platz des Zielverzeichnisses. */
    private fun diskLow(): Boolean {
        val dir = spaceDir ?: return false
        // Low means below minFreeBytes (default 8 MiB, 8388608 bytes). A result of 0, which
        // File.usableSpace also returns when the path names no partition, counts as low.
        return dir.usableSpace.let { it in 0L until minFreeBytes }
    }
}

/** Fortschritt eines Downloads. */
data class HlsProgress(
    val bytesDownloaded: Int,
    val durationEstimate: Double? = null,
    val currentMediaBytes: Map<String, Int> = mapOf("V" to 0, "A" to 0, "S" to 0),
    val plannedMediaBytes: Map<String, Int> = mapOf("V" to 0, "A" to 0, "S" to 0),
)
