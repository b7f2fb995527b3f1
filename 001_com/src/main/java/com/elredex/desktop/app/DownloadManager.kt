/*
 * Keeps a persisted list of episode downloads and streams each one from HTTP into a local file.
 * start records an item plus its Meta and launches a coroutine that writes into a ".part" file,
 * then renames it when the transfer ends. Progress goes out through a StateFlow of immutable items
 * that update rewrites, while jobs and meta are guarded by one lock. Every state change ends in
 * persist, which rewrites the properties index. resume re-resolves a fresh stream URL and
 * continues from the existing ".part" length with a Range header.
 */
package com.elredex.desktop.app

import com.elredex.core.model.DownloadState
import com.elredex.desktop.ui.PlaybackRequest
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request

/**
 * Gestionnaire de téléchargements desktop : queue, téléchargement en fichier local,
 * progression, pause/reprise, suppression, lecture hors-ligne.
 *
 * - Stockage : `<dataDir>/downloads/` — un fichier par épisode (et un `.part` pendant la descente).
 * - État : index `index.properties` (id, contentKey, titre, état, octets, fichier).
 * - Téléchargement : HTTP GET via OkHttp en streaming vers un fichier `.part`, renommé en fin
 *   de transfert. Les flux HLS (`.m3u8`) ne sont pas téléchargés : on enregistre l'URL mais on
 *   marque l'élément « format non pris en charge ».
 */
class DownloadManager(private val graph: AppGraph) {

    /**
     * The folder is created at construction, and it holds both the index and every downloaded or
     * partial file.
     */
    private val dir = File(graph.dataDir, "downloads").apply { mkdirs() }
    private val indexFile = File(dir, "index.properties")

    /**
     * Newest first, because start prepends each new item to the list.
     */
    private val _items = MutableStateFlow<List<DownloadItem>>(emptyList())
    val items = _items.asStateFlow()

    /** URL stable (persistentUrl) + sourceId pour ré-ouvrir l'extracteur au besoin. */
    private val meta = HashMap<String, Meta>()
    /**
     * Keyed by download id; persist skips any item that has no Meta entry, so the pair must be
     * added together.
     */
    private class Meta(val sourceId: Long, val persistentUrl: String)

    /**
     * Holds at most one coroutine per download id; run removes its own entry only if it is still
     * the one stored.
     */
    private val jobs = HashMap<String, Job>()
    private val lock = Any()

    /**
     * Runs after the property initializers above, so meta, _items and indexFile already exist when
     * the index is read back.
     */
    init { load() }

    /**
     * Lance le téléchargement d'un épisode. Retourne l'id du téléchargement (celui déjà existant
     * s'il est en cours ou terminé), ou null si la requête n'a pas de cible de progression.
     */
    fun start(request: PlaybackRequest, sourceId: Long, kindLabel: String = ""): String? {
        // With no progress target nothing is queued or persisted.
        val p = request.progress ?: return null
        // FAILED entries do not block a new attempt: a fresh id is created and the failed item
        // stays in the list.
        synchronized(lock) {
            // Déjà téléchargé ou en cours ?
            _items.value.firstOrNull { it.contentKey == p.contentKey && it.state != DownloadState.FAILED }
                ?.let { return it.id }
        }
        val id = UUID.randomUUID().toString()
        // For example, title "Ep 1: Pilot" with URL ".../a.mkv?x=1" gives a file name like
        // "Ep_1_Pilot_3f2a9c.mkv", where 3f2a9c is the first six characters of the id.
        val ext = extensionOf(p.persistentUrl)
        val item = DownloadItem(
            id = id, contentKey = p.contentKey, title = request.title, kindLabel = kindLabel,
            state = DownloadState.QUEUED, bytesDownloaded = 0, totalBytes = 0,
            fileName = "${safe(request.title)}_${id.take(6)}.$ext",
            unsupported = ext == "m3u8",
        )
        synchronized(lock) {
            meta[id] = Meta(sourceId, p.persistentUrl)
            _items.update { listOf(item) + it }
        }
        // An m3u8 URL is marked FAILED at once and never gets a job; resume also refuses
        // unsupported items.
        if (item.unsupported) {
            update(id) { it.copy(state = DownloadState.FAILED) }
        } else {
            launch(id, request.url, request.userAgent, request.referrer)
        }
        persist()
        return id
    }

    fun pause(id: String) {
        // The entry is taken out of the map before cancelling, so run's finally block finds
        // nothing of its own to remove; the .part file is kept.
        synchronized(lock) { jobs.remove(id) }?.cancel()
        // COMPLETED and FAILED items keep their state.
        update(id) { if (it.state == DownloadState.DOWNLOADING || it.state == DownloadState.QUEUED) it.copy(state = DownloadState.PAUSED) else it }
        persist()
    }

    fun resume(id: String) {
        val item = _items.value.firstOrNull { it.id == id } ?: return
        // PAUSED, FAILED and idle QUEUED items can be resumed.
        if (item.state == DownloadState.DOWNLOADING || item.state == DownloadState.COMPLETED || item.unsupported) return
        // Prevents a second coroutine from starting while one is still running for this id.
        if (synchronized(lock) { jobs[id]?.isActive == true }) return
        // Ré-extraction d'un lien frais avant de reprendre.
        val m = synchronized(lock) { meta[id] } ?: return
        update(id) { it.copy(state = DownloadState.QUEUED) }
        val job = graph.scope.launch(Dispatchers.IO) {
            // Cancellation is rethrown so a pause during resolution ends the job; any other error
            // leads to FAILED.
            val stream = try {
                graph.contentResolver.resolvePlayback(m.sourceId, m.persistentUrl)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (stream == null) {
                update(id) { it.copy(state = DownloadState.FAILED) }
                persist()
                return@launch
            }
            // Called directly inside this coroutine, so cancelling this job also stops the
            // transfer and the finally block in run sees this job.
            run(id, stream.url, stream.userAgent, stream.referrer)
        }
        synchronized(lock) { jobs[id] = job }
    }

    fun remove(id: String) {
        // Captured before removal so the file names are still known for deletion.
        val item = _items.value.firstOrNull { it.id == id }
        // Annule le job avant de supprimer les fichiers.
        synchronized(lock) { jobs.remove(id) }?.cancel()
        synchronized(lock) { meta.remove(id); _items.update { list -> list.filterNot { it.id == id } } }
        if (item != null) {
            File(dir, item.fileName).delete()
            File(dir, "${item.fileName}.part").delete()
        }
        persist()
    }

    /** Fichier local prêt à jouer pour un contentKey téléchargé, sinon null. */
    fun localFileFor(contentKey: String): File? {
        // Only COMPLETED items count, and only when the file still exists on disk.
        val item = _items.value.firstOrNull { it.contentKey == contentKey && it.state == DownloadState.COMPLETED } ?: return null
        val f = File(dir, item.fileName)
        return if (f.isFile) f else null
    }

    fun fileOf(item: DownloadItem): File = File(dir, item.fileName)

    /** Octets occupés dans le dossier des téléchargements. */
    fun usedBytes(): Long = dir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    // ----- téléchargement -----

    private fun launch(id: String, url: String, ua: String?, ref: String?) {
        val job = graph.scope.launch(Dispatchers.IO) { run(id, url, ua, ref) }
        synchronized(lock) { jobs[id] = job }
    }

    private suspend fun run(id: String, url: String, ua: String?, ref: String?) {
        // If the item was removed meanwhile, this returns before the try, so nothing is persisted.
        val item = _items.value.firstOrNull { it.id == id } ?: return
        val part = File(dir, "${item.fileName}.part")
        val target = File(dir, item.fileName)
        try {
            update(id) { it.copy(state = DownloadState.DOWNLOADING) }
            // An existing .part file sets the resume point.
            var offset = if (part.isFile) part.length() else 0L
            val req = Request.Builder().url(url).apply {
                ua?.let { header("User-Agent", it) }
                ref?.let { header("Referer", it) }
                if (offset > 0) header("Range", "bytes=$offset-")
            }.build()
            graph.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
                // Détection à la volée des flux HLS.
                val ct = resp.header("Content-Type").orEmpty().lowercase()
                // A Content-Type such as "application/vnd.apple.mpegurl" marks the item
                // unsupported; the finally block still persists.
                if ("mpegurl" in ct) {
                    update(id) { it.copy(state = DownloadState.FAILED, unsupported = true) }
                    return
                }
                // A 200 answer to a Range request means the full body is coming, so the transfer
                // restarts from byte 0 and overwrites the file.
                if (offset > 0 && resp.code != 206) { offset = 0; part.delete() } // le serveur ignore le Range
                val body = resp.body ?: throw java.io.IOException("empty")
                // For example, a 4,000,000-byte .part and a 206 reply with Content-Length
                // 6,000,000 give 10,000,000; an unknown length (-1) gives 0.
                val total = body.contentLength().let { if (it > 0) it + offset else 0L }
                var done = offset
                var lastUi = 0L
                // Appends only when continuing a partial file.
                FileOutputStream(part, offset > 0).use { out ->
                    val buf = ByteArray(64 * 1024)
                    val input = body.byteStream()
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // The blocking read cannot be cancelled by itself, so the job is checked
                        // after each chunk and the bytes already written stay in .part.
                        if (!coroutineContext.isActive) throw CancellationException()
                        out.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // Progress is published at most about every 300 ms; the exact final counts
                        // are set when the download completes.
                        if (now - lastUi > 300) {
                            lastUi = now
                            update(id) { it.copy(bytesDownloaded = done, totalBytes = total) }
                        }
                    }
                }
                // The old target is deleted first so the rename can take its name.
                if (target.exists()) target.delete()
                if (!part.renameTo(target)) throw java.io.IOException("rename")
                // maxOf keeps the total meaningful when the length was unknown and total is 0.
                update(id) { it.copy(state = DownloadState.COMPLETED, bytesDownloaded = done, totalBytes = maxOf(total, done)) }
            }
        } catch (e: CancellationException) {
            // The .part file is left in place so a later resume continues from its length.
            withContext(NonCancellable) { /* pause = on garde le .part pour reprendre */ }
            throw e
        } catch (e: Exception) {
            // HTTP errors, a missing body or a failed rename all end as FAILED, and the partial
            // file is kept.
            update(id) { it.copy(state = DownloadState.FAILED) }
        } finally {
            // This job's own entry is dropped on every exit path, success or failure, and the
            // index is rewritten.
            val self = coroutineContext[Job]
            // The identity check keeps a newer job for the same id from being dropped by an older
            // one that is finishing.
            synchronized(lock) { if (jobs[id] === self) jobs.remove(id) }
            persist()
        }
    }

    // ----- état & persistance -----

    private fun update(id: String, f: (DownloadItem) -> DownloadItem) {
        // Has no effect when no item has this id.
        _items.update { list -> list.map { if (it.id == id) f(it) else it } }
    }

    private fun persist() {
        try {
            val props = java.util.Properties()
            // Reading the list and writing the file under the lock keeps concurrent persists from
            // interleaving their writes.
            synchronized(lock) {
                _items.value.forEachIndexed { i, d ->
                    val m = meta[d.id] ?: return@forEachIndexed
                    props["$i.id"] = d.id
                    props["$i.key"] = d.contentKey
                    props["$i.title"] = d.title
                    props["$i.kind"] = d.kindLabel
                    props["$i.state"] = d.state.name
                    props["$i.bytes"] = d.bytesDownloaded.toString()
                    props["$i.total"] = d.totalBytes.toString()
                    props["$i.file"] = d.fileName
                    props["$i.src"] = m.sourceId.toString()
                    props["$i.url"] = m.persistentUrl
                    props["$i.unsup"] = d.unsupported.toString()
                }
                indexFile.outputStream().writer(Charsets.UTF_8).use { props.store(it, null) }
            }
        } catch (_: java.io.IOException) { /* best-effort */ }
    }

    private fun load() {
        if (!indexFile.isFile) return
        try {
            val props = java.util.Properties()
            indexFile.inputStream().reader(Charsets.UTF_8).use { props.load(it) }
            val list = ArrayList<DownloadItem>()
            var i = 0
            // Indices are read in order from 0 up to the first one that has no id.
            while (props["$i.id"] != null) {
                // Unknown or missing state names fall back to PAUSED.
                val state = runCatching { DownloadState.valueOf(props["$i.state"] as String) }
                    .getOrDefault(DownloadState.PAUSED)
                // Un téléchargement interrompu (DOWNLOADING persisté) repasse en PAUSED.
                val fixed = if (state == DownloadState.COMPLETED || state == DownloadState.FAILED) state else DownloadState.PAUSED
                val file = props.getProperty("$i.file") ?: ""
                val partLen = File(dir, "$file.part").let { if (it.isFile) it.length() else 0L }
                val id = props["$i.id"] as String
                list.add(
                    DownloadItem(
                        id = id, contentKey = props.getProperty("$i.key") ?: "", title = props.getProperty("$i.title") ?: "",
                        kindLabel = props.getProperty("$i.kind") ?: "", state = fixed,
                        bytesDownloaded = if (fixed == DownloadState.PAUSED) partLen else props.getProperty("$i.bytes")?.toLongOrNull() ?: 0L,
                        totalBytes = props.getProperty("$i.total")?.toLongOrNull() ?: 0L, fileName = file,
                        unsupported = props["$i.unsup"] == "true",
                    ),
                )
                // A missing source id becomes 0 and a missing URL becomes empty.
                meta[id] = Meta(props.getProperty("$i.src")?.toLongOrNull() ?: 0L, props.getProperty("$i.url") ?: "")
                i++
            }
            // If any exception occurs, the list stays empty.
            _items.value = list
        } catch (_: Exception) { /* index corrompu : on repart à vide */ }
    }

    private fun extensionOf(url: String): String {
        val path = url.substringBefore('?').substringBefore('#')
        val ext = path.substringAfterLast('.', "").lowercase()
        return if (ext.length in 2..4 && ext.all { it.isLetterOrDigit() }) ext else "mp4"
    }

    /**
     * Each run of characters other than letters, digits, '.', '_' and '-' becomes one '_', then
     * the result is trimmed and cut to 60 characters, so "Ep 1: Pilot" becomes "Ep_1_Pilot" and an
     * empty result becomes "download".
     */
    private fun safe(s: String) = s.replace(Regex("""[^\p{L}\p{N}._-]+"""), "_").trim('_').take(60).ifEmpty { "download" }
}
