package com.elredex.desktop.mpv

import com.elredex.core.common.crash.SensitiveDataRedactor
import com.elredex.core.model.MulticastUrl
import com.elredex.core.model.UserAgents
import com.elredex.desktop.app.AppDirs
import com.elredex.desktop.app.HlsSidecar
import com.sun.jna.Pointer
import java.io.File
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Motor de reproducción basado en libmpv.
 *
 * [mode] decide el render:
 *  - [RenderMode.Native]: vo gpu-next sobre la ventana nativa `windowId`.
 *  - [RenderMode.Software]: vo libmpv leído por [SoftwareRenderer].
 *
 * Los comandos y el sondeo de propiedades se ejecutan en [executor].
 *
 * @param lowResource limita los hilos de descodificación (vd-lavc-threads=2).
 */
class MpvPlayer(
    private val lib: LibMpv,
    val mode: RenderMode,
    windowId: Long? = null,
    audioOutput: String? = null,
    private val lowResource: Boolean = false,
) : AutoCloseable {

    companion object {
        const val DEFAULT_USER_AGENT = "ElreDex/2 (Windows)"

        // Fragmentos de mensajes de sondeo de hwdec que no se muestran al
        // usuario como error.
        private val HWDEC_PROBE_HINTS = listOf(
            "libcuda", "cuda", "nvdec", "vdpau", "vaapi", "vulkan",
            "drm", "d3d11va", "dxva2", "avhwframescontext", "hwframe", "hw_frames",
            "picture size 0x0", "libva", "vagetdrivernames",
        )
        private const val POLL_INTERVAL_MS = 250L
        private const val CLOSE_WAIT_MS = 3_000L
        private const val LATE_CLOSE_WAIT_MS = 60_000L
        private const val WAKEUP_INTERVAL_MS = 100L
        private const val PROPERTY_TIMEOUT_MS = 1_000L
        private const val EVENT_DATA_OFFSET = 16L
        private const val MAX_ERROR_LENGTH = 300
        private const val MAX_LOG_LINES = 40

        /** Redacta datos sensibles del texto; null se trata como vacío. */
        internal fun sanitize(text: String?): String =
            SensitiveDataRedactor.redact(text.orEmpty())

        /**
         * false para mensajes de los componentes de vídeo/hwdec (prefijos vd*,
         * ffmpeg/video, *hwdec*, vo/) o cuyo texto contiene alguna pista de
         * sondeo de hwdec.
         */
        internal fun isUserFacing(prefix: String, text: String): Boolean {
            val component = prefix.lowercase()
            val message = text.lowercase()
            // Case-insensitive: prefix "VO/gpu" returns false.
            return !component.startsWith("vd") &&
                !component.startsWith("ffmpeg/video") &&
                !component.contains("hwdec") &&
                !component.startsWith("vo/") &&
                HWDEC_PROBE_HINTS.none(message::contains)
        }
    }

    private val handle: Pointer
    private val closed = AtomicBoolean(false)
    /**
     * A single thread runs every command and property read, so calls to the handle are never
     * concurrent. As a daemon thread, it doesn't keep the JVM alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mpv-commands").apply { isDaemon = true }
    }
    // SupervisorJob: el fallo de una corrutina no cancela las demás.
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    /** Presente sólo en modo Software. */
    val softwareRenderer: SoftwareRenderer?

    private val eventThread: Thread

    /** Últimas líneas de log de mpv (redactadas), como máximo [MAX_LOG_LINES]. */
    private val recentLog = ArrayDeque<String>()

    /** User-agents alternativos para reintentar la carga si falla. */
    @Volatile private var fallback: UserAgentFallback? = null
    /**
     * The fallback is immutable and replaced whole, so the volatile write publishes a consistent
     * snapshot.
     */
    private class UserAgentFallback(
        val url: String,
        val referrer: String?,
        val startSec: Double,
        val agents: List<String>,
        val nextIndex: Int,
    )

    init {
        // Registro de la sesión; se deshace si la creación falla.
        PlayerRegistry.register()
        handle = try {
            // In Native mode the X11 error handler stays captured from here until destroy() or a
            // failed init restores it.
            if (mode == RenderMode.Native) X11ErrorHandler.capture()
            // libmpv exige el locale numérico "C" antes de mpv_create.
            LibMpv.ensureCNumericLocale()
            lib.mpv_create() ?: throw IllegalStateException(
                "libmpv could not be started (mpv_create failed)",
            )
        } catch (t: Throwable) {
            if (mode == RenderMode.Native) X11ErrorHandler.restore()
            PlayerRegistry.unregister()
            throw t
        }

        softwareRenderer = try {
            configure(windowId, audioOutput)
            // A negative return from libmpv is an error code.
            if (lib.mpv_initialize(handle) < 0) {
                throw IllegalStateException("mpv_initialize failed")
            }
            // Mensajes de log de mpv; nivel por -Dc0re.mpvLog (por defecto error).
            lib.mpv_request_log_messages(handle, System.getProperty("c0re.mpvLog", "error"))
            // El renderer se crea tras mpv_initialize.
            if (mode == RenderMode.Software) SoftwareRenderer(lib, handle) else null
        } catch (t: Throwable) {
            // Init a medias: se libera el handle y se deshace el registro.
            closed.set(true)
            // This catch covers configure, mpv_initialize and renderer creation. In all of them
            // the handle already exists and must be destroyed.
            runCatching { lib.mpv_terminate_destroy(handle) }
            executor.shutdownNow()
            if (mode == RenderMode.Native) X11ErrorHandler.restore()
            PlayerRegistry.unregister()
            throw t
        }

        // Eventos de mpv en un hilo propio con mpv_wait_event bloqueante.
        eventThread = Thread(::eventLoop, "mpv-events").apply {
            isDaemon = true
            start()
        }
        /**
         * Polling runs on the command thread, interleaved with commands.
         */
        scope.launch { pollLoop() }
    }

    /** Últimos mensajes de log de mpv, una línea cada uno. */
    fun recentLog(): List<String> = synchronized(recentLog) { recentLog.toList() }

    private fun configure(windowId: Long?, audioOutput: String?) {
        option("terminal", "no")
        // No mpv config files are read, so only the options set here and the user overrides apply.
        option("config", "no")
        option("osc", "no")
        option("input-default-bindings", "no")
        option("input-vo-keyboard", "no")
        option("keep-open", "yes")
        // idle keeps mpv alive with no file, so one handle serves many loads. keep-open stops at
        // the end instead of unloading.
        option("idle", "yes")
        option("cache", "yes")
        option("demuxer-max-bytes", "64MiB")
        option("network-timeout", "30")
        option("user-agent", "ElreDex/2 (Windows)")
        option("audio-client-name", "ElreDex")
        // Backend de audio por nombre; sin él, el que elija mpv.
        audioOutput?.let { option("ao", it) }

        when (mode) {
            RenderMode.Software -> {
                // Vídeo a RAM del sistema para el SoftwareRenderer, con escalado rápido.
                option("vo", "libmpv")
                // A copy hwdec mode brings decoded frames back to system memory, which vo libmpv
                // needs.
                option("hwdec", "auto-copy-safe")
                option("sws-fast", "yes")
                option("zimg-fast", "yes")
                option("sws-scaler", "fast-bilinear")
            }
            RenderMode.Native -> {
                // Vídeo sobre la ventana nativa.
                requireNotNull(windowId) { "windowId required for native rendering" }
                option("wid", windowId.toString())
                option("vo", "gpu-next,gpu")
                option("gpu-sw", "yes")
                // Caché de shaders persistente entre arranques.
                runCatching { AppDirs.shaderCache.absolutePath }
                    .onSuccess { option("gpu-shader-cache-dir", it) }
                option("hwdec", "auto-safe")
                option("cursor-autohide", "5000")
                option("cursor-autohide-fs-only", "no")
            }
        }

        if (lowResource) {
            option("vd-lavc-threads", "2")
        }
        // Reconexión de ffmpeg ante cortes de red.
        if (MpvUserDefaults.smartReconnect) {
            option(
                "stream-lavf-o",
                "reconnect=1,reconnect_streamed=1,reconnect_on_network_error=1," +
                    "reconnect_delay_max=8",
            )
        }
        // Overrides del usuario; en Software se ignora `vo`.
        MpvUserDefaults.options.forEach { (name, v) ->
            if (name != "vo" || mode != RenderMode.Software) {
                // These run after the defaults and replace any option already set above. hwdec is
                // passed through hwdecFor together with mode.
                option(name, if (name == "hwdec") hwdecFor(mode, v) else v)
            }
        }
    }

    /**
     * Carga [url] en el hilo de comandos. Si [userAgent] contiene varios
     * user-agents, los siguientes se usan como reintentos ante un fallo.
     */
    fun load(
        url: String,
        userAgent: String? = null,
        referrer: String? = null,
        startSec: Double = 0.0,
    ) {
        _state.update { it.copy(loaded = false, buffering = true, title = null, error = null) }
        synchronized(recentLog) { recentLog.clear() }
        if (closed.get()) return
        val userAgents = com.elredex.core.model.UserAgents.parse(userAgent)
        // Index 1, because the first agent goes to the initial load.
        fallback = if (userAgents.size > 1) {
            UserAgentFallback(url, referrer, startSec, userAgents, 1)
        } else {
            null
        }
        scope.launch {
            startLoad(url, userAgents.firstOrNull(), referrer, startSec)
        }
    }

    private fun startLoad(url: String, userAgent: String?, referer: String?, startSec: Double) {
        lib.mpv_set_property_string(handle, "user-agent", userAgent ?: DEFAULT_USER_AGENT)
        lib.mpv_set_property_string(handle, "referrer", referer ?: "")
        // Positions up to 1 s start from the beginning. Locale.ROOT keeps the decimal point, so
        // 12.34 becomes "12.3".
        val start = if (startSec > 1.0) {
            String.format(Locale.ROOT, "%.1f", startSec)
        } else {
            "none"
        }
        lib.mpv_set_property_string(handle, "start", start)
        // Pista de audio aparte de un HLS local, si existe.
        val audio = HlsSidecar.audioFor(File(url))
        // Without a sidecar the list is cleared of an audio file left over from the previous
        // load; an empty string would add an empty entry that mpv fails to open.
        if (audio != null) lib.mpv_set_property_string(handle, "audio-files", audio.absolutePath)
        else lib.mpv_command(handle, arrayOf("change-list", "audio-files", "clr", "", null))
        val result = lib.mpv_command(
            handle,
            arrayOf("loadfile", MulticastUrl.toFfmpegUrl(url), "replace", null),
        )
        if (result < 0) {
            _state.update {
                it.copy(buffering = false, error = sanitize(lib.mpv_error_string(result)))
            }
        }
    }

    /** Reintenta la carga con el siguiente user-agent; false si no quedan. */
    private fun retryWithNextUserAgent(): Boolean {
        val current = fallback ?: return false
        if (current.nextIndex >= current.agents.size) {
            fallback = null
            return false
        }
        // The fallback advances before the launch, so the next error ending picks the following
        // agent.
        fallback = UserAgentFallback(
            current.url,
            current.referrer,
            current.startSec,
            current.agents,
            current.nextIndex + 1,
        )
        scope.launch {
            if (!closed.get()) {
                startLoad(
                    current.url,
                    current.agents[current.nextIndex],
                    current.referrer,
                    current.startSec,
                )
            }
        }
        return true
    }

    fun togglePause() = command("cycle", "pause")

    fun seekRelative(seconds: Int) = command("seek", seconds.toString(), "relative")

    fun seekAbsolute(seconds: Double) =
        command("seek", String.format(Locale.ROOT, "%.3f", seconds), "absolute")

    fun changeVolume(delta: Int) = command("add", "volume", delta.toString())

    /** Pista de audio siguiente. */
    fun cycleAudio() = command("cycle", "aid")

    /** Pista de subtítulos siguiente. */
    fun cycleSubtitles() = command("cycle", "sid")

    /** Detiene la reproducción sin destruir el handle. */
    fun stop() = command("stop")

    /** `id = null` desactiva la pista (sid/aid "no"). */
    fun selectTrack(property: String, id: Int?) = setProperty(property, id?.toString() ?: "no")

    /** Añade un subtítulo externo y lo selecciona. */
    /** The audio tracks of the current `track-list`. */
    fun audioTracks(): List<MpvTrack> = MpvTrackParsing.parseTrackList(getProperty("track-list")).filter { it.type == "audio" }

    /** The subtitle tracks of the current `track-list`. */
    fun subtitleTracks(): List<MpvTrack> = MpvTrackParsing.parseTrackList(getProperty("track-list")).filter { it.type == "sub" }

    fun addSubtitleFile(path: String) = command("sub-add", path, "select")

    fun adjustSubtitleDelay(deltaSeconds: Double) =
        command("add", "sub-delay", String.format(Locale.ROOT, "%.2f", deltaSeconds))

    fun resetSubtitleDelay() = setProperty("sub-delay", "0")

    /** Fija una propiedad libmpv por nombre en el hilo de comandos. */
    fun setProperty(name: String, value: String) {
        if (closed.get()) return
        // closed is checked again on the command thread, because close() can run between the
        // launch and the call.
        scope.launch { if (!closed.get()) lib.mpv_set_property_string(handle, name, value) }
    }

    /** Lee una propiedad libmpv en el hilo de comandos con timeout. Devuelve
     *  null si el reproductor está cerrado, la lectura falla o caduca. */
    fun getProperty(name: String): String? {
        if (closed.get()) return null
        return try {
            executor.submit(Callable {
                // Same recheck as setProperty: close() may run before this task starts.
                if (closed.get()) null else property(name)
            }).get(PROPERTY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            null
        }
    }

    private fun command(vararg args: String) {
        if (closed.get()) return
        scope.launch {
            if (closed.get()) return@launch
            // mpv_command takes a null-terminated argument array.
            val result = lib.mpv_command(handle, arrayOf(*args, null))
            if (result < 0) {
                _state.update { it.copy(error = sanitize(lib.mpv_error_string(result))) }
            }
        }
    }

    private fun option(name: String, value: String) {
        lib.mpv_set_option_string(handle, name, value)
    }

    private fun property(name: String): String? =
        lib.takeString(lib.mpv_get_property_string(handle, name))

    /** Sondea el estado de mpv cada [POLL_INTERVAL_MS]. En modo Software
     *  ajusta además el tamaño del renderer a como mucho 1920×1080 (pares). */
    private suspend fun pollLoop() {
        // delay() is the suspension point where scope.cancel() stops the loop.
        while (scope.isActive && !closed.get()) {
            softwareRenderer?.let { renderer ->
                val w = property("video-params/dw")?.toIntOrNull()
                val h = property("video-params/dh")?.toIntOrNull()
                if (w != null && h != null && w > 0 && h > 0) {
                    // The smallest ratio wins, so aspect ratio is kept; the 1.0 cap means small
                    // videos are never upscaled.
                    val fit = minOf(1920.0 / w, 1080.0 / h, 1.0)
                    // Clearing the low bit rounds each side down to an even number. 3840×2160
                    // gives fit 0.5 and 1920×1080; 1001×500 gives fit 1.0 and 1000×500.
                    val pw = (w * fit).toInt() and 1.inv()
                    val ph = (h * fit).toInt() and 1.inv()
                    renderer.setVideoSize(pw, ph)
                }
            }
            _state.update {
                val paused = property("pause") == "yes"
                it.copy(
                    // Sigue cargando mientras no haya archivo ni error, o si mpv
                    // espera a la caché.
                    buffering = property("paused-for-cache") == "yes" ||
                        !it.loaded && it.error == null && it.buffering,
                    paused = paused,
                    positionSec = property("time-pos")?.toDoubleOrNull() ?: 0.0,
                    durationSec = property("duration")?.toDoubleOrNull() ?: 0.0,
                    volume = property("volume")?.toDoubleOrNull()?.toInt() ?: it.volume,
                    title = property("media-title") ?: it.title,
                    videoSize = property("video-params/w")?.let { w ->
                        "$w×${property("video-params/h")}"
                    },
                    hwdec = property("hwdec-current"),
                    droppedFrames = (property("frame-drop-count")?.toIntOrNull() ?: 0) +
                        (property("decoder-frame-drop-count")?.toIntOrNull() ?: 0),
                    fps = property("estimated-vf-fps")?.toDoubleOrNull()?.let {
                        String.format(Locale.ROOT, "%.1f", it)
                    },
                    pausedForCache = property("paused-for-cache") == "yes",
                    eof = property("eof-reached") == "yes",
                    hasVideo = property("vid").let { v -> v != null && v != "no" },
                    audioTrack = property("current-tracks/audio/lang") ?: property("aid"),
                    subtitleTrack = property("current-tracks/sub/lang") ?: property("sid"),
                )
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    /** Bucle de eventos de mpv hasta MPV_EVENT_SHUTDOWN o el cierre. */
    private fun eventLoop() {
        while (!closed.get()) {
            // A timeout of -1 blocks until an event arrives; close() breaks the wait with
            // mpv_wakeup. A null event just loops and rechecks closed.
            val event = lib.mpv_wait_event(handle, -1.0) ?: continue
            when (event.getInt(0)) {
                // Returning ends the thread, which awaitIdle waits for.
                1 -> return // MPV_EVENT_SHUTDOWN
                2 -> { // MPV_EVENT_LOG_MESSAGE
                    // The event data pointer sits at byte 16, after the event id, the error code
                    // and the 64-bit reply_userdata.
                    val msg = event.getPointer(EVENT_DATA_OFFSET)
                    if (msg != null) {
                        // mpv_event_log_message holds three string pointers: prefix at 0, level at
                        // 8, text at 16.
                        val prefix = msg.getPointer(0)?.getString(0, "UTF-8") ?: ""
                        val level = msg.getPointer(8)?.getString(0, "UTF-8") ?: ""
                        val text = msg.getPointer(16)?.getString(0, "UTF-8")?.trim()
                        if (!text.isNullOrEmpty()) {
                            synchronized(recentLog) {
                                recentLog.addLast(sanitize("[$level] $prefix: $text"))
                                // Keeps at most 40 lines, dropping the oldest.
                                while (recentLog.size > MAX_LOG_LINES) recentLog.removeFirst()
                            }
                            if ((level == "error" || level == "fatal") &&
                                isUserFacing(prefix, text)
                            ) {
                                _state.update {
                                    // Only the first 300 characters are kept. This does not bump
                                    // errorSeq.
                                    it.copy(error = sanitize(text).take(MAX_ERROR_LENGTH))
                                }
                            }
                            if (level == "fatal" && text.contains("video_out")) {
                                _state.update { it.copy(videoOutputFailed = true) }
                            }
                        }
                    }
                }
                7 -> { // MPV_EVENT_END_FILE
                    val data = event.getPointer(EVENT_DATA_OFFSET)
                    // Motivo 4 = MPV_END_FILE_REASON_ERROR; sólo se publica el
                    // error cuando no quedan user-agents por probar.
                    if (data != null && data.getInt(0) == 4 && !retryWithNextUserAgent()) {
                        // In the end-file data, the reason is at byte 0 and the error code at byte
                        // 4.
                        val code = data.getInt(4)
                        val message = sanitize(lib.mpv_error_string(code))
                        _state.update {
                            it.copy(
                                loaded = false,
                                buffering = false,
                                error = message,
                                errorSeq = it.errorSeq + 1,
                                errorCode = code,
                            )
                        }
                    }
                }
                8 -> { // MPV_EVENT_FILE_LOADED
                    // A successful load drops the remaining user-agents, so a later error in this
                    // file is published rather than retried.
                    fallback = null
                    _state.update { it.copy(loaded = true, buffering = false, error = null) }
                }
                21 -> _state.update { it.copy(buffering = false) } // MPV_EVENT_PLAYBACK_RESTART
                else -> Unit
            }
        }
    }

    /** Cierra el reproductor: cancela el scope, espera a los hilos de eventos
     *  y de comandos y destruye el handle. Si no terminan a tiempo, la
     *  destrucción se hace en un hilo aparte tras una espera más larga. */
    override fun close() {
        // Only the first call closes; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        scope.cancel()
        // shutdown(), not shutdownNow(): a command already running finishes before the handle is
        // destroyed.
        executor.shutdown()
        // If the threads don't finish within 3 s, a daemon thread waits up to 60 s more. It then
        // calls destroy() whatever that wait returned.
        if (!awaitIdle(CLOSE_WAIT_MS)) {
            Thread({
                awaitIdle(LATE_CLOSE_WAIT_MS)
                destroy()
            }, "mpv-late-close").apply {
                isDaemon = true
                start()
            }
            return
        }
        destroy()
    }

    /** Despierta mpv_wait_event hasta que el hilo de eventos termine y espera
     *  al hilo de comandos; false si no terminan antes de [maxWait] ms. */
    private fun awaitIdle(maxWait: Long): Boolean {
        val deadlineAt = System.nanoTime() + maxWait * 1_000_000
        while (
            eventThread.isAlive &&
            System.nanoTime() < deadlineAt &&
            Thread.currentThread() !== eventThread
        ) {
            runCatching { lib.mpv_wakeup(handle) }
            eventThread.join(WAKEUP_INTERVAL_MS)
        }
        if (eventThread.isAlive && Thread.currentThread() !== eventThread) {
            return false
        }

        // Whatever is left of the deadline goes to the command thread, with a floor of 100 ms. For
        // example, 3000 ms with 2950 already used waits 100 ms, not 50.
        return executor.awaitTermination(
            ((deadlineAt - System.nanoTime()) / 1_000_000).coerceAtLeast(WAKEUP_INTERVAL_MS),
            TimeUnit.MILLISECONDS,
        )
    }

    private fun destroy() {
        try {
            softwareRenderer?.close()
            lib.mpv_terminate_destroy(handle)
            if (mode == RenderMode.Native) X11ErrorHandler.restore()
        } finally {
            // finally: the registry entry is released even if the renderer or
            // mpv_terminate_destroy throws.
            PlayerRegistry.unregister()
        }
    }
}
