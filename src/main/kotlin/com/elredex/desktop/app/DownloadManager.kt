/*
 * Keeps the download list in a state flow and mirrors it into a properties index in the downloads
 * folder. start adds a queued item and launches run on the app scope. run streams a direct URL
 * into a .part file, resuming with a Range header, and hands HLS playlists to runHls. pause
 * cancels the job, and resume first re-resolves the stream from the stored source id and URL. The
 * items flow, the meta map and the jobs map are shared between callers and IO coroutines, so meta
 * and jobs are only touched under one lock, and every run ends by persisting the index.
 */
package com.elredex.desktop.app

import com.elredex.core.model.DownloadState
import com.elredex.core.model.UserAgents
import com.elredex.desktop.ui.PlaybackRequest
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request
import okhttp3.Response

/**
 * Manages downloads: direct HTTP(S) with Range-resume + pause/resume, plus HLS
 * segment capture through [HlsDownloader]. The download list is persisted to
 * `index.properties` in the downloads directory.
 */
class DownloadManager(private val graph: AppGraph) {

    /**
     * The folder is created when the manager is built, so later file writes and listFiles calls
     * can assume it exists.
     */
    private val dir = File(graph.dataDir, "downloads").apply { mkdirs() }
    private val indexFile = File(dir, "index.properties")

    private val _items = MutableStateFlow<List<DownloadItem>>(emptyList())
    val items: StateFlow<List<DownloadItem>> = _items.asStateFlow()

    /**
     * Holds what resume needs to resolve a fresh stream; it is kept beside the UI items and
     * persisted with them as the src and url keys.
     */
    private class Meta(val sourceId: Long, val persistentUrl: String)
    private val meta = HashMap<String, Meta>()
    /**
     * One coroutine per item id; pause and remove cancel it, and dropOwnJob clears it when a run
     * ends.
     */
    private val jobs = HashMap<String, Job>()
    private val lock = Any()

    init {
        load()
    }

    /**
     * Returns null when the request carries no progress target, or the id of an existing item for
     * the same content.
     */
    fun start(request: PlaybackRequest, sourceId: Long, kindLabel: String = ""): String? {
        val target = request.progress ?: return null
        synchronized(lock) {
            // Only a failed item lets the same content be queued again; any other state returns
            // the existing id.
            _items.value.firstOrNull { it.contentKey == target.contentKey && it.state != DownloadState.FAILED }
                ?.let { return it.id }
        }
        val id = UUID.randomUUID().toString()
        val ext = if (HlsParser.isHlsUrl(target.persistentUrl)) "ts" else extensionOf(target.persistentUrl)
        // For example, a title "My Movie: Part 2!" and a URL ending in .mkv give a name like
        // My_Movie_Part_2_1a2b3c.mkv, using the first six characters of the id.
        val file = "${safe(request.title)}_${id.take(6)}.$ext"
        synchronized(lock) {
            meta[id] = Meta(sourceId, target.persistentUrl)
            // New items are put at the front of the list.
            _items.update {
                listOf(DownloadItem(id, target.contentKey, request.title, kindLabel, DownloadState.QUEUED, 0L, 0L, file)) + it
            }
        }
        launch(id, request.url, request.userAgent, request.referrer)
        persist()
        return id
    }

    fun pause(id: String) {
        // Cancelling makes the running copy loop throw CancellationException, and run leaves the
        // state alone in that case, so the PAUSED set here is what persists.
        synchronized(lock) { jobs.remove(id) }?.cancel()
        update(id) { if (it.state == DownloadState.DOWNLOADING || it.state == DownloadState.QUEUED) it.copy(state = DownloadState.PAUSED) else it }
        persist()
    }

    fun resume(id: String) {
        val item = _items.value.firstOrNull { it.id == id } ?: return
        // Queued, running, finished and unsupported items cannot be resumed.
        if (item.state == DownloadState.QUEUED || item.state == DownloadState.DOWNLOADING || item.state == DownloadState.COMPLETED || item.unsupported) return
        // Items without a meta entry cannot be re-resolved and stay as they are.
        val m = synchronized(lock) { meta[id] } ?: return
        update(id) { it.copy(state = DownloadState.QUEUED, failure = null) }
        // The stored URL is the persistent one, not a playable stream, so a fresh stream URL, user
        // agent and referrer are resolved before the transfer restarts.
        val job = graph.scope.launch(Dispatchers.IO) {
            val stream = try {
                graph.contentResolver.resolvePlayback(m.sourceId, m.persistentUrl)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                null
            }
            if (stream == null) {
                update(id) { it.copy(state = DownloadState.FAILED) }
                persist()
                return@launch
            }
            run(id, stream.url, stream.userAgent, stream.referrer)
        }
        // The job is stored after launch, so dropOwnJob inside a very short run may not find its
        // own entry.
        synchronized(lock) { jobs[id] = job }
    }

    fun remove(id: String) {
        val item = _items.value.firstOrNull { it.id == id }
        synchronized(lock) { jobs.remove(id) }?.cancel()
        synchronized(lock) {
            meta.remove(id)
            _items.update { it.filterNot { e -> e.id == id } }
        }
        // HLS output is written under the file name stem, so everything named stem plus a dot is
        // removed too, and directories are deleted recursively.
        item?.let {
            File(dir, it.fileName).delete()
            File(dir, "${it.fileName}.part").delete()
            val stem = it.fileName.substringBeforeLast('.')
            dir.listFiles()?.filter { f -> f.name.startsWith("$stem.") }?.forEach { f -> f.deleteRecursively() }
        }
        persist()
    }

    fun localFileFor(contentKey: String): File? {
        // Only completed items count, and null is returned if the file is no longer on disk.
        val item = _items.value.firstOrNull { it.contentKey == contentKey && it.state == DownloadState.COMPLETED }
            ?: return null
        return File(dir, item.fileName).takeIf { it.isFile }
    }

    fun fileOf(item: DownloadItem): File = File(dir, item.fileName)

    /**
     * Only top-level files are summed; contents of subdirectories are not counted.
     */
    fun usedBytes(): Long = dir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    private fun launch(id: String, url: String, ua: String?, ref: String?) {
        val job = graph.scope.launch(Dispatchers.IO) { run(id, url, ua, ref) }
        synchronized(lock) { jobs[id] = job }
    }

    /**
     * Runs on Dispatchers.IO; a missing item (already removed) ends it at once.
     */
    private suspend fun run(id: String, url: String, ua: String?, ref: String?) {
        val item = _items.value.firstOrNull { it.id == id } ?: return
        val part = File(dir, "${item.fileName}.part")
        val target = File(dir, item.fileName)
        // A URL that already looks like HLS skips the HTTP probe below.
        if (HlsParser.isHlsUrl(url)) {
            runHls(id, url, ua, ref)
            return
        }
        try {
            update(id) { it.copy(state = DownloadState.DOWNLOADING, failure = null) }
            // A leftover .part file is resumed from its length, which becomes the Range start.
            var offsetBytes = if (part.isFile) part.length() else 0L

            // Each parsed user agent is tried in turn; with none, a single request is sent without
            // a User-Agent header.
            val agents = UserAgents.parse(ua).ifEmpty { listOf<String?>(null) }
            var response: Response? = null
            for ((idx, candidate) in agents.withIndex()) {
                val req = Request.Builder().url(url)
                if (candidate != null) req.header("User-Agent", candidate)
                if (ref != null) req.header("Referer", ref)
                if (offsetBytes > 0) req.header("Range", "bytes=$offsetBytes-")
                val r = graph.okHttp.newCall(req.build()).execute()
                // A retry code moves on to the next agent, but the last agent's response is kept
                // whatever its code, so an error there reaches the isSuccessful check.
                if (UserAgents.PLAYBACK_RETRY_CODES.contains(r.code) && idx < agents.lastIndex) {
                    r.close()
                } else {
                    response = r
                    break
                }
            }
            checkNotNull(response).use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")

                val contentType = resp.header("Content-Type").orEmpty().lowercase()
                // peekBody reads 16 bytes without consuming the stream; the sniff only happens on
                // a fresh start, since a ranged body would begin mid-file.
                if (HlsParser.isHlsContentType(contentType) ||
                    (offsetBytes == 0L && HlsParser.looksLikeHls(resp.peekBody(16).string()))
                ) {
                    runHls(id, url, ua, ref)
                    return
                }

                // A 200 answer to a Range request carries the whole file, so the partial data is
                // dropped and the file is rewritten from zero.
                if (offsetBytes > 0 && resp.code != 206) {
                    offsetBytes = 0L
                    part.delete()
                }
                val body = resp.body ?: throw IOException("empty")
                val remaining = body.contentLength()
                // For example, 1000 bytes already on disk and a Content-Length of 9000 give a
                // total of 10000; an unknown length (-1) gives 0.
                val total = if (remaining > 0) remaining + offsetBytes else 0L
                var done = offsetBytes
                var lastUi = 0L
                // Append only when resuming, so a restart truncates the .part file.
                FileOutputStream(part, offsetBytes > 0).use { out ->
                    val buf = ByteArray(64 * 1024)
                    val input = body.byteStream()
                    while (true) {
                        val read = input.read(buf)
                        if (read < 0) break
                        // Checked after each read of up to 64 KiB, so pause takes effect within
                        // one buffer.
                        if (!currentCoroutineContext().isActive) throw CancellationException()
                        out.write(buf, 0, read)
                        done += read
                        val now = System.currentTimeMillis()
                        // Progress is pushed at most about every 300 ms to limit state flow
                        // updates.
                        if (now - lastUi > 300) {
                            lastUi = now
                            update(id) { it.copy(bytesDownloaded = done, totalBytes = total) }
                        }
                    }
                }
                // The old target is removed first so that the rename of the .part file can replace
                // it.
                target.delete()
                if (!part.renameTo(target)) throw IOException("rename")
                update(id) {
                    it.copy(
                        state = DownloadState.COMPLETED,
                        bytesDownloaded = done,
                        totalBytes = maxOf(total, done),
                    )
                }
            }
        } catch (c: CancellationException) {
            withContext(NonCancellable) { }
            throw c
        } catch (_: Exception) {
            update(id) { it.copy(state = DownloadState.FAILED) }
        } finally {
            // Persisting in finally records the final state of success, failure or pause.
            dropOwnJob(id)
            persist()
        }
    }

    /** HLS segment capture through [HlsDownloader]; on success the item points at the produced video file. */
    private suspend fun runHls(id: String, url: String, ua: String?, ref: String?) {
        val item = _items.value.firstOrNull { it.id == id } ?: return
        // HlsDownloader gets the file path without its extension as the base for its output.
        val stem = File(dir, item.fileName.substringBeforeLast('.'))
        try {
            update(id) { it.copy(state = DownloadState.DOWNLOADING, failure = null) }
            var lastUi = 0L
            val d = HlsDownloader(graph.okHttp, UserAgents.parse(ua), ref)
            val result = d.download(url, stem) { p ->
                val now = System.currentTimeMillis()
                if (now - lastUi > 300) {
                    lastUi = now
                    update(id) { it.copy(bytesDownloaded = p.bytes, totalBytes = p.estimatedTotal) }
                }
            }
            update(id) {
                it.copy(
                    state = DownloadState.COMPLETED,
                    bytesDownloaded = result.bytes,
                    totalBytes = result.bytes,
                    fileName = result.video.name,
                    failure = null,
                )
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: HlsException) {
            // Live and DRM streams are flagged unsupported, which makes resume refuse them.
            val unsupported = e.failure == HlsFailure.LIVE || e.failure == HlsFailure.DRM
            update(id) { it.copy(state = DownloadState.FAILED, unsupported = unsupported, failure = e.failure) }
        } catch (_: Exception) {
            // Any other error is recorded as a network failure.
            update(id) { it.copy(state = DownloadState.FAILED, failure = HlsFailure.NETWORK) }
        } finally {
            dropOwnJob(id)
            persist()
        }
    }

    /** Drops the job entry of [id] only if it is the calling job's, so a newer job for the item stays tracked. */
    private suspend fun dropOwnJob(id: String) {
        // Identity comparison keeps a job started by a later resume in the map while the cancelled
        // older job finishes.
        val self = currentCoroutineContext()[Job]
        synchronized(lock) { if (jobs[id] === self) jobs.remove(id) }
    }

    /**
     * Replaces only the matching item; other items and the list order are kept.
     */
    private fun update(id: String, f: (DownloadItem) -> DownloadItem) =
        _items.update { list -> list.map { if (it.id == id) f(it) else it } }

    private fun persist() {
        try {
            val p = Properties()
            // The whole write happens under the lock, so two jobs finishing together cannot write
            // the index at the same time.
            synchronized(lock) {
                _items.value.forEachIndexed { i, it ->
                    val m = meta[it.id] ?: return@forEachIndexed
                    p["$i.id"] = it.id
                    p["$i.key"] = it.contentKey
                    p["$i.title"] = it.title
                    p["$i.kind"] = it.kindLabel
                    p["$i.state"] = it.state.name
                    p["$i.bytes"] = it.bytesDownloaded.toString()
                    p["$i.total"] = it.totalBytes.toString()
                    p["$i.file"] = it.fileName
                    p["$i.src"] = m.sourceId.toString()
                    p["$i.url"] = m.persistentUrl
                    p["$i.unsup"] = it.unsupported.toString()
                    it.failure?.let { f -> p["$i.failure"] = f.name }
                }
                OutputStreamWriter(FileOutputStream(indexFile), Charsets.UTF_8).use { p.store(it, null) }
            }
        } catch (_: IOException) {
        }
    }

    private fun load() {
        if (!indexFile.isFile) return
        try {
            val p = Properties()
            InputStreamReader(FileInputStream(indexFile), Charsets.UTF_8).use { p.load(it) }
            val list = mutableListOf<DownloadItem>()
            var i = 0
            // Entries are read from index 0 upward and reading stops at the first index without an
            // id.
            while (p.getProperty("$i.id") != null) {
                val id = p.getProperty("$i.id")
                val state = runCatching { DownloadState.valueOf(p.getProperty("$i.state").orEmpty()) }
                    .getOrDefault(DownloadState.PAUSED)
                // No job survives a restart, so queued or downloading items come back as paused
                // and can be resumed.
                val fixed = if (state == DownloadState.COMPLETED || state == DownloadState.FAILED) state
                else DownloadState.PAUSED
                val fileName = p.getProperty("$i.file").orEmpty()
                val partLen = File(dir, "$fileName.part").takeIf { f -> f.isFile }?.length() ?: 0L
                list += DownloadItem(
                    id = id,
                    contentKey = p.getProperty("$i.key").orEmpty(),
                    title = p.getProperty("$i.title").orEmpty(),
                    kindLabel = p.getProperty("$i.kind").orEmpty(),
                    state = fixed,
                    bytesDownloaded = if (fixed == DownloadState.PAUSED) {
                        // The .part file may have grown past the last persisted progress, so the
                        // larger of the two is shown.
                        maxOf(partLen, p.getProperty("$i.bytes")?.toLongOrNull() ?: 0L)
                    } else {
                        p.getProperty("$i.bytes")?.toLongOrNull() ?: 0L
                    },
                    totalBytes = p.getProperty("$i.total")?.toLongOrNull() ?: 0L,
                    fileName = fileName,
                    unsupported = p.getProperty("$i.unsup") == "true",
                    failure = p.getProperty("$i.failure")?.let { f -> runCatching { HlsFailure.valueOf(f) }.getOrNull() },
                )
                // A missing source id becomes 0 and a missing URL becomes empty.
                meta[id] = Meta(p.getProperty("$i.src")?.toLongOrNull() ?: 0L, p.getProperty("$i.url").orEmpty())
                i++
            }
            _items.value = list
        } catch (_: Exception) {
        }
    }

    private fun extensionOf(url: String): String {
        val path = url.substringBefore('?').substringBefore('#')
        val ext = path.substringAfterLast('.', "").lowercase()
        // For example, a URL ending in movie.MKV?t=1 gives mkv, while one ending in
        // example.com/watch gives com/watch, which is not alphanumeric, so mp4 is used.
        return if (ext.length in 2..4 && ext.all { it.isLetterOrDigit() }) ext else "mp4"
    }

    /**
     * Runs of characters other than letters, digits, dots, underscores and hyphens become one
     * underscore; edge underscores are trimmed and the result is capped at 60 characters.
     */
    private fun safe(s: String): String =
        s.replace(Regex("[^\\p{L}\\p{N}._-]+"), "_").trim('_').take(60).ifEmpty { "download" }
}
