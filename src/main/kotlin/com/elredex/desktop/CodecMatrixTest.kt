/*
 * Runs every sample listed in a tab-separated manifest through libmpv and writes one JSON report
 * of the results. `run` parses the manifest and loads libmpv once, then gives each sample whose
 * file exists to `probe`. `probe` opens a throwaway player and polls its state until the sample is
 * judged done, mpv reports an error or the timeout passes. A callback on the first loaded sample
 * passes the mpv and FFmpeg version strings back to `run`, which passes them and the per-sample
 * results to `toJson`.
 */
package com.elredex.desktop

import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.RenderMode
import java.io.File
import java.util.Locale

/** Offline codec-matrix check: probes each manifest sample on libmpv and writes a JSON report. */
object CodecMatrixTest {

    /**
     * Returns 2 if the manifest is missing or libmpv will not load, and 0 otherwise, even when
     * samples fail; the pass, fail and skip counts appear only on stdout and in the JSON.
     */
    fun run(samplesDir: File, outJson: File): Int {
        // The mpv log level is set to warn only when the caller has not already set the property.
        if (System.getProperty("c0re.mpvLog") == null) System.setProperty("c0re.mpvLog", "warn")
        val manifest = File(samplesDir, "manifest.tsv")
        if (!manifest.isFile) {
            System.err.println("codec matrix: manifest.tsv missing in $samplesDir")
            return 2
        }
        val samples = parseManifest(manifest.readText())

        val lib = try {
            LibMpv.load()
        } catch (t: Throwable) {
            System.err.println("codec matrix: libmpv not loadable: ${MpvPlayer.sanitize(t.message)}")
            return 2
        }

        var mpvVersion = "unknown"
        var ffmpegVersion = "unknown"
        val results = ArrayList<CodecResult>()

        for (sample in samples) {
            // A manifest row with no file, or one whose file is absent under samplesDir, is
            // recorded as "skipped" with its description as detail and is never probed.
            val file = sample.file?.let { File(samplesDir, it) }
            if (file == null || !file.isFile) {
                results += CodecResult(sample.id, sample.category, sample.codec, sample.container,
                    "skipped", sample.description)
                continue
            }
            // Any throwable from probe, including a failure to create the player, becomes a "fail"
            // result, so one bad sample never stops the rest.
            val (status, detail) = try {
                probe(lib, sample, file) { mpv, ff ->
                    mpvVersion = mpv ?: mpvVersion
                    ffmpegVersion = ff ?: ffmpegVersion
                }
            } catch (t: Throwable) {
                "fail" to MpvPlayer.sanitize("${t::class.simpleName}: ${t.message}")
            }
            println("[codec-matrix] ${sample.id}: $status $detail")
            System.out.flush()
            results += CodecResult(sample.id, sample.category, sample.codec, sample.container,
                status, detail)
        }

        val os = System.getProperty("os.name").orEmpty()
        // Matching is case-insensitive, so "Windows 11" becomes "windows"; any other OS name, such
        // as "Mac OS X", is just lowercased.
        val platform = when {
            os.startsWith("Windows", true) -> "windows"
            os.startsWith("Linux", true) -> "linux"
            else -> os.lowercase()
        }
        // The absolute path is taken so that a bare file name still has a parent folder to create.
        outJson.absoluteFile.parentFile?.mkdirs()
        outJson.writeText(
            toJson(
                platform, os, System.getProperty("os.arch").orEmpty(),
                mpvVersion, ffmpegVersion, results
            )
        )
        val pass = results.count { it.status == "pass" }
        val fail = results.count { it.status == "fail" }
        val skipped = results.count { it.status == "skipped" }
        println("[codec-matrix] done: $pass pass, $fail fail, $skipped skipped")
        return 0
    }

    /** Load one sample on a scratch player (Software + null VO) and judge it. */
    private fun probe(
        lib: LibMpv,
        sample: CodecSample,
        file: File,
        versions: (mpv: String?, ffmpeg: String?) -> Unit,
    ): Pair<String, String> {
        // Each sample gets a new player, closed by use, so no state from one probe carries into
        // the next.
        MpvPlayer(lib, RenderMode.Software, null, "null").use { player ->
            player.softwareRenderer?.setSurfaceSize(160, 120)
            player.load(file.absolutePath)
            var loaded = false
            var eof = false
            var duration = 0.0
            var maxPos = 0.0
            var videoSize: String? = null
            var videoCodec: String? = null
            var audioCodec: String? = null
            var hwdec: String? = null
            var hasSubtrack = false
            var error: String? = null
            var versionsRead = false
            val deadline = System.currentTimeMillis() + TIMEOUT_MS
            // The loop polls every 50 ms for at most TIMEOUT_MS; a sample that hangs ends as a
            // timeout and is judged on whatever was seen by then.
            while (System.currentTimeMillis() < deadline) {
                player.softwareRenderer?.onFrameDrawn()
                val st = player.state.value
                // loaded and eof latch true once seen, and duration and maxPos keep their maxima,
                // so a later state snapshot cannot undo progress.
                loaded = loaded || st.loaded
                eof = eof || st.eof
                duration = maxOf(duration, st.durationSec)
                maxPos = maxOf(maxPos, st.positionSec)
                st.videoSize?.let { videoSize = it }
                // An mpv error ends polling at once; the judgement then reports only that error
                // and skips the other checks.
                if (st.error != null) {
                    error = st.error
                    break
                }
                if (loaded) {
                    if (!versionsRead) {
                        versionsRead = true
                        // The version callback fires once per probe, on the first poll after
                        // loading.
                        versions(player.getProperty("mpv-version"), player.getProperty("ffmpeg-version"))
                    }
                    if (videoCodec == null) videoCodec = player.getProperty("current-tracks/video/codec")
                    if (audioCodec == null) audioCodec = player.getProperty("current-tracks/audio/codec")
                    // hwdec is read again while it is null or "no", since the decoder may switch
                    // to hardware after playback starts.
                    if (hwdec == null || hwdec == "no") hwdec = player.getProperty("hwdec-current")
                    if (!hasSubtrack) hasSubtrack = hasSubtitleTrack(player)
                    // For example, a "container" sample needs a video size, playback past 0.3 s
                    // and an audio codec, while an "audio" sample needs only the audio codec and
                    // playback past 0.3 s.
                    val done = when (sample.category) {
                        "audio" -> audioCodec != null && maxPos > 0.3
                        "subtitle" -> hasSubtrack && videoSize != null && maxPos > 0.3
                        else -> videoSize != null && maxPos > 0.3 &&
                            (sample.category != "container" || audioCodec != null)
                    }
                    // EOF also ends polling, so a clip shorter than 0.3 s can still pass through
                    // the checks below.
                    if (done || eof) break
                }
                Thread.sleep(50)
            }

            val info = "video=${videoCodec ?: "-"} audio=${audioCodec ?: "-"} " +
                "size=${videoSize ?: "-"} dur=${"%.1f".format(Locale.ROOT, duration)}s " +
                "pos=${"%.1f".format(Locale.ROOT, maxPos)}s hwdec=${hwdec ?: "-"}"
            val problems = ArrayList<String>()
            when {
                error != null -> problems += "error: ${MpvPlayer.sanitize(error)}"
                else -> {
                    if (!loaded) problems += "not loaded"
                    // A stream with no known duration fails here even if it played.
                    if (duration <= 0.0) problems += "duration 0"
                    when (sample.category) {
                        "audio" -> if (audioCodec == null) problems += "no audio codec"
                        "subtitle" -> if (!hasSubtrack) problems += "no subtitle track"
                    }
                    if (sample.category != "audio" && videoSize == null) problems += "no video size"
                    // Playback that reached EOF is not treated as stalled, even if the position
                    // stayed at zero.
                    if (maxPos <= 0.0 && !eof) problems += "position not advancing"
                }
            }
            // A failure joins the problems before the info, for example "duration 0; no video size
            // | video=h264 audio=- ...".
            return if (problems.isEmpty()) "pass" to info
            else "fail" to problems.joinToString("; ") + " | " + info
        }
    }

    private fun hasSubtitleTrack(player: MpvPlayer): Boolean {
        // A missing or non-numeric count is treated as no subtitle track.
        val count = player.getProperty("track-list/count")?.toIntOrNull() ?: return false
        return (0 until count).any { player.getProperty("track-list/$it/type") == "sub" }
    }

    // ---- manifest + JSON helpers ----

    fun parseManifest(text: String): List<CodecSample> = text.lineSequence()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .mapNotNull { line ->
            val p = line.split('\t')
            // Lines with fewer than five tab-separated fields are dropped without notice, and a
            // file field of "-" or blank becomes null, which run reports as skipped.
            if (p.size < 5) null else CodecSample(
                id = p[0],
                category = p[1],
                codec = p[2],
                container = p[3],
                file = p[4].takeIf { it.isNotBlank() && it != "-" },
                description = p.getOrElse(5) { "" },
            )
        }
        .toList()

    /**
     * The JSON is built by hand with fixed key order, and every value is a string passed through
     * jsonEscape.
     */
    fun toJson(
        platform: String,
        os: String,
        arch: String,
        mpvVersion: String,
        ffmpegVersion: String,
        results: List<CodecResult>,
    ): String = buildString {
        append("{\"platform\":").append(jsonString(platform))
        append(",\"os\":").append(jsonString(os))
        append(",\"arch\":").append(jsonString(arch))
        append(",\"mpvVersion\":").append(jsonString(mpvVersion))
        append(",\"ffmpegVersion\":").append(jsonString(ffmpegVersion))
        append(",\"results\":[")
        results.forEachIndexed { i, r ->
            if (i > 0) append(',')
            append("{\"id\":").append(jsonString(r.id))
            append(",\"category\":").append(jsonString(r.category))
            append(",\"codec\":").append(jsonString(r.codec))
            append(",\"container\":").append(jsonString(r.container))
            append(",\"status\":").append(jsonString(r.status))
            append(",\"detail\":").append(jsonString(r.detail))
            append('}')
        }
        append("]}\n")
    }

    private fun jsonString(v: String): String = "\"${jsonEscape(v)}\""

    fun jsonEscape(text: String): String = buildString {
        text.forEach { c ->
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c.code < 0x20 -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
    }

    /**
     * This is the most time one sample may take in probe's polling loop, in milliseconds.
     */
    private const val TIMEOUT_MS = 15_000L
}
