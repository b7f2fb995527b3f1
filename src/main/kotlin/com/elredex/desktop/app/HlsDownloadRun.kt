/*
 * Downloads an HLS stream into local files: a master playlist is resolved to one video variant
 * plus an optional matching audio rendition, while a media playlist is used directly as the only
 * track. Each track is written through runTrack into a .part file. A properties sidecar stores
 * each track's segment count, extension, completed segment index and byte length, so a later run
 * can resume. Progress is reported from runTrack's callback, with the total size extrapolated from
 * the bytes per finished segment. After all tracks finish, the .part files are renamed to their
 * targets and the sidecar and temp folder are removed.
 */
package com.elredex.desktop.app

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.ArrayList
import java.util.HashMap
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl

internal suspend fun CoroutineScope.runHlsDownload(
    downloader: HlsDownloader,
    stem: File,
    playlistUrl: String,
    onProgress: (HlsProgress) -> Unit,
): HlsResult {
    // A stem without a parent folder is rejected as INVALID before anything is created.
    val dir = stem.absoluteFile.parentFile ?: throw HlsException(HlsFailure.INVALID, "Zielordner fehlt")
    downloader.spaceDir = dir
    dir.mkdirs()
    if (downloader.diskLow()) throw HlsException(HlsFailure.DISK_FULL, "Zu wenig Speicherplatz")

    // Playlist auflösen: Master → Video-Variante + passende Audio-Rendition, sonst Media direkt.
    // Relative URIs resolve against the address after redirects (panels redirect to their file server).
    var rootUrl = playlistUrl.toHttpUrl()
    val rootText = downloader.fetchText(playlistUrl) { rootUrl = it }
    if (!HlsParser.looksLikeHls(rootText)) throw HlsException(HlsFailure.INVALID, "Keine HLS-Playlist")
    // A variant or audio playlist, parsed against its own address after redirects.
    suspend fun fetchMedia(url: String): HlsMediaPlaylist {
        var mediaUrl = url.toHttpUrl()
        val text = downloader.fetchText(url) { mediaUrl = it }
        return HlsParser.parseMedia(text, mediaUrl)
    }
    val videoPl: HlsMediaPlaylist
    val audioPl: HlsMediaPlaylist?
    if (HlsParser.isMaster(rootText)) {
        val master = HlsParser.parseMaster(rootText, rootUrl)
        val v = HlsParser.pickVariant(master.variants, downloader.maxHeight)
            ?: throw HlsException(HlsFailure.INVALID, "Keine Variante in der Master-Playlist")
        videoPl = fetchMedia(v.url)
        val a = HlsParser.pickAudio(master, v)
        audioPl = a?.url?.let { fetchMedia(it) }
    } else {
        videoPl = HlsParser.parseMedia(rootText, rootUrl)
        audioPl = null
    }
    // Both playlists must carry ENDLIST and have segments before any file is touched.
    for (p in listOfNotNull(videoPl, audioPl)) {
        if (!p.endList) throw HlsException(HlsFailure.LIVE, "Live-Stream: bitte aufnehmen statt herunterladen")
        if (p.segments.isEmpty()) throw HlsException(HlsFailure.INVALID, "Playlist ohne Segmente")
    }

    val videoExt = if (videoPl.isFmp4) "mp4" else "ts"
    val tracks = ArrayList<HlsDownloader.Track>()
    // Example: stem "clip" with fMP4 video gives clip.mp4.part, renamed to clip.mp4 at the end,
    // and TS audio gives clip.audio.ts.
    tracks.add(HlsDownloader.Track("v", videoPl, videoExt, File(dir, stem.name + "." + videoExt + ".part"), File(dir, stem.name + "." + videoExt)))
    if (audioPl != null) {
        val ext = if (audioPl.isFmp4) "mp4" else "ts"
        tracks.add(HlsDownloader.Track("a", audioPl, ext, File(dir, stem.name + ".audio." + ext + ".part"), File(dir, stem.name + ".audio." + ext)))
    }

    val sidecar = File(dir, stem.name + ".hls")
    val tmpDir = File(dir, stem.name + ".hls.tmp")
    // The temp folder is wiped on every run, so only the .part files and the sidecar carry state
    // between runs.
    tmpDir.deleteRecursively(); tmpDir.mkdirs()

    // Sidecar laden/prüfen: gleiche Segmentanzahl und Endung je Spur nötig für Fortsetzen.
    val props = Properties().apply {
        if (sidecar.isFile) runCatching { sidecar.reader().use { load(it) } }
    }
    val totalSegs = tracks.sumOf { it.playlist.segments.size }
    val doneSegs = AtomicInteger(0)
    val totalBytes = AtomicLong(0)
    val startIndex = HashMap<String, Int>()

    for (t in tracks) {
        val n = t.playlist.segments.size
        val idx = props.getProperty("done." + t.tag)?.toIntOrNull() ?: 0
        val size = props.getProperty("len." + t.tag)?.toLongOrNull() ?: 0L
        // Example: done.v=12, segs.v=40, ext.v=ts, len.v=4800000 and a 5000000-byte part file is
        // valid, so the part is cut to 4800000 bytes and the download resumes at index 12; done=0
        // or a changed segment count restarts the track.
        val valid = idx in 1..n &&
            props.getProperty("segs." + t.tag) == n.toString() &&
            props.getProperty("ext." + t.tag) == t.ext &&
            t.part.isFile && t.part.length() >= size
        if (valid) {
            RandomAccessFile(t.part, "rw").use { it.setLength(size) }   // abgeschnittenes letztes Segment verwerfen
            startIndex[t.tag] = idx
            doneSegs.addAndGet(idx); totalBytes.addAndGet(size)
        } else {
            // The stale part is dropped and the sidecar keys are reset, so a mismatched resume
            // never appends to old data.
            t.part.delete()
            startIndex[t.tag] = 0
            props.setProperty("segs." + t.tag, n.toString())
            props.setProperty("ext." + t.tag, t.ext)
            props.setProperty("done." + t.tag, "0")
            props.setProperty("len." + t.tag, "0")
        }
    }
    fun saveSidecar(): Result<Unit> = runCatching {
        sidecar.writer().use { props.store(it, null) }
    }
    // The Result is not checked; a failed write only loses the resume record.
    saveSidecar()

    fun report() {
        val d = doneSegs.get(); val b = totalBytes.get()
        // Example: 10 of 40 segments done with 20 MB gives an estimate of 80 MB; maxOf keeps the
        // estimate at or above the bytes already written.
        val est = if (d > 0) b * totalSegs / d else 0L
        onProgress(HlsProgress(d, totalSegs, b, maxOf(est, b)))
    }
    report()

    for (t in tracks) {
        // Tracks run one after another, video first, each starting at its validated index.
        downloader.runTrack(t, startIndex.getValue(t.tag), tmpDir) { segIndex: Int, bytesSoFar: Long ->
            props.setProperty("done." + t.tag, segIndex.toString())
            props.setProperty("len." + t.tag, bytesSoFar.toString())
            saveSidecar()
            doneSegs.incrementAndGet()
            // Bytes are recomputed from the sidecar lengths of all tracks, so resumed and new
            // counts stay consistent.
            totalBytes.set(tracks.sumOf { x -> (props.getProperty("len." + x.tag)?.toLongOrNull() ?: 0L) })
            report()
        }
    }

    // Fertig: .part → endgültige Datei, Sidecar weg.
    for (t in tracks) {
        // The old target is deleted first, since renameTo can fail on an existing file.
        t.target.delete()
        if (!t.part.renameTo(t.target)) throw IOException("rename")
    }
    sidecar.delete()
    tmpDir.deleteRecursively()

    val total = tracks.sumOf { it.target.length() }
    // The final report uses the real file sizes.
    onProgress(HlsProgress(totalSegs, totalSegs, total, total))
    // The audio target is null when there is only one track.
    return HlsResult(tracks[0].target, tracks.getOrNull(1)?.target, total)
}
