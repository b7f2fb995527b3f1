package com.elredex.desktop.mpv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Backend de renderizado por software: mpv dibuja cada frame en una imagen
 * escribible y la publicamos como un ImageBitmap para Compose.
 */
class SoftwareRenderer(
    private val lib: LibMpv,
    mpv: Pointer,
) : AutoCloseable {

    private companion object {
        /** Tamaño máximo del frame renderizado por software. */
        const val MAX_WIDTH = 1920
        const val MAX_HEIGHT = 1080

        // 4 bytes por píxel (bgr0).
        const val BYTES_PER_PIXEL = 4

        // Espera máxima de un aviso de mpv antes de volver a consultar update().
        const val REDRAW_TIMEOUT_MS = 100L

        /**
         * Bounds how long close() waits for the render thread; if the thread is still running,
         * contextLock and freed still keep it off the freed context.
         */
        const val JOIN_TIMEOUT_MS = 2000L

        // Cuánto espera el hilo de mpv a que la UI termine de pintar el frame
        // anterior antes de reciclarlo. Más allá de esto se descarta el frame.
        const val HANDOFF_WAIT_NS = 20_000_000L
    }

    /**
     * Permits come from mpv's callback, the size setters and close(). The loop drains them, so
     * several wake-ups cost one pass.
     */
    private val wakeup = Semaphore(0)
    private val running = AtomicBoolean(true)

    // Mantenemos la referencia: se pasa por puntero nativo, y si el GC la
    // recogiese JNA invocaría una función recolectada.
    private val updateCallback = LibMpv.UpdateCallback { wakeup.release() }

    // API type, formato y tamaños en memoria nativa, reutilizados en cada frame.
    private val apiType = nativeString("sw")
    private val format = nativeString("bgr0")
    /**
     * sizeMem holds two ints (width, then height); strideMem holds the stride as a 64-bit value.
     */
    private val sizeMem = Memory(8)
    private val strideMem = Memory(8)

    // (ancho, alto) pedidos por el Canvas, empaquetados en un long para poder
    // leerlos de forma atómica. 0 = aún sin dimensionar.
    private val requestedSize = AtomicLong(0)

    // Que la UI ha dibujado, ya, el último frame entregado. Evita tocar una
    // imagen que Skia aún lee.
    private val drawn = AtomicBoolean(true)

    // Serializa update()/render() del hilo de render con free() en close().
    private val contextLock = Any()

    /** Último frame renderizado; null hasta que mpv entrega el primero. */
    var image: ImageBitmap? by mutableStateOf(null)
        private set

    /** Subimos el número para que Compose sepa, aunque sea la misma imagen, que hay un frame nuevo. */
    var frameNumber: Long by mutableLongStateOf(0)
        private set

    /** Frames publicados y frames descartados por no haber imagen libre. */
    private val renderedFrames = AtomicLong(0)
    private val droppedFrames = AtomicLong(0)

    /** Tiempo acumulado de render de los frames. */
    private val renderNanos = AtomicLong(0)

    /** Resolución del vídeo, empaquetada igual que requestedSize. */
    private val videoSize = AtomicLong(0)

    /** "frames publicados / descartados, coste medio del frame". */
    val stats: String
        get() {
            val total = renderedFrames.get() + droppedFrames.get()
            // An empty total would give 0.0/0 = NaN, so it reports 0.0. Dropped frames count in
            // the divisor because their render time is also added.
            val avgMs = if (total == 0L) 0.0 else renderNanos.get() / 1e6 / total
            // Locale.ROOT keeps the decimal point regardless of the system locale.
            return "${renderedFrames.get()} / ${droppedFrames.get()}, %.1f ms".format(Locale.ROOT, avgMs)
        }

    // Dos imágenes alternas: mientras Compose dibuja una, el hilo de mpv escribe la otra.
    private var buffers: Array<Bitmap>? = null
    private var bufferWidth = 0
    private var bufferHeight = 0
    private var backIndex = 0

    // Destino del render cuando la UI aún no ha pintado el frame anterior; su
    // contenido se descarta.
    private var scratch: Memory? = null

    /**
     * Read and written only under contextLock.
     */
    private var freed = false

    private val context: Pointer
    private val thread: Thread

    init {
        val out = PointerByReference()
        val params = RenderParams(
            listOf(1 to apiType), // MPV_RENDER_PARAM_API_TYPE
        )
        // A negative return code is an mpv error; without a context the renderer cannot work.
        check(lib.mpv_render_context_create(out, mpv, params.memory) >= 0) {
            "mpv_render_context_create failed"
        }
        context = out.value
        lib.mpv_render_context_set_update_callback(context, updateCallback, null)

        // Daemon, so a renderer that is never closed does not keep the JVM alive.
        thread = Thread({ renderLoop() }, "mpv-render").apply {
            isDaemon = true
            start()
        }
    }

    /** Tamaño del vídeo; si no es 0, tiene prioridad sobre el de la superficie. */
    fun setVideoSize(width: Int, height: Int) {
        // Width goes in the high 32 bits, height in the low: 1920x1080 packs to (1920 shl 32) or
        // 1080. Negatives clamp to 0.
        val packed = (width.coerceIn(0, MAX_WIDTH).toLong() shl 32) or height.coerceIn(0, MAX_HEIGHT).toLong()
        if (videoSize.getAndSet(packed) != packed) wakeup.release()
    }

    /** Llamado desde el Canvas cada vez que cambia el tamaño de la ventana. */
    fun setSurfaceSize(width: Int, height: Int) {
        val w = width.coerceIn(0, MAX_WIDTH)
        val h = height.coerceIn(0, MAX_HEIGHT)
        val packed = (w.toLong() shl 32) or h.toLong()
        // Sólo despertamos al hilo de mpv si el valor cambia de verdad.
        if (requestedSize.getAndSet(packed) != packed) wakeup.release()
    }

    /** La UI reporta que ya pintó el último frame y el búfer es reciclable. */
    fun onFrameDrawn() {
        drawn.set(true)
    }

    private fun renderLoop() {
        while (running.get()) {
            // Sin aviso de mpv, el bucle vuelve a consultar tras REDRAW_TIMEOUT_MS.
            wakeup.tryAcquire(REDRAW_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // Extra permits are dropped, so a burst of notifications triggers only one update.
            wakeup.drainPermits()
            if (!running.get()) break

            synchronized(contextLock) {
                // This return leaves renderLoop entirely: once the context is freed, the thread
                // ends.
                if (!running.get() || freed) return

                val flags = lib.mpv_render_context_update(context)
                // Bit 0 (MPV_RENDER_UPDATE_FRAME): hay un frame nuevo que pintar.
                if ((flags and 1L) != 0L) {
                    // Manda el tamaño del vídeo; el del Canvas sólo se usa mientras
                    // el del vídeo no se haya notificado.
                    val packed = videoSize.get().takeIf { it != 0L } ?: requestedSize.get()
                    // ushr and the mask undo the packing done in setSurfaceSize and setVideoSize.
                    val width = (packed ushr 32).toInt()
                    val height = (packed and 0xFFFFFFFFL).toInt()
                    // Below 2 pixels, including the unsized 0, nothing is rendered for this
                    // update.
                    if (width >= 2 && height >= 2) {
                        ensureBuffers(width, height)
                        renderFrame(width, height)
                    }
                }
            }
        }
    }

    /**
     * Reserva las dos imágenes y el búfer de respaldo al tamaño pedido; no hace
     * nada si ya lo tienen.
     */
    private fun ensureBuffers(width: Int, height: Int) {
        if (buffers != null && width == bufferWidth && height == bufferHeight) return

        // BGRA_8888 matches bgr0's byte order, and OPAQUE makes Skia ignore the padding byte mpv
        // writes.
        val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
        buffers = Array(2) { Bitmap().apply { allocPixels(info) } }

        bufferWidth = width
        bufferHeight = height
        // El búfer de respaldo cambia de tamaño junto con las imágenes.
        scratch = Memory(width.toLong() * height * BYTES_PER_PIXEL)
        // Las imágenes nuevas están libres.
        drawn.set(true)
    }

    private fun renderFrame(width: Int, height: Int) {
        // Espera un poco a que la UI pinte el frame anterior; si no lo hace a
        // tiempo, este frame se renderiza en scratch y se descarta.
        val waitUntil = System.nanoTime() + HANDOFF_WAIT_NS
        // Polls every 1 ms for at most HANDOFF_WAIT_NS (20 ms), and stops early when closing.
        while (!drawn.get() && System.nanoTime() < waitUntil && running.get()) {
            Thread.sleep(1)
        }

        // Read once, so the target choice and the publish decision below agree even if the UI sets
        // drawn in between.
        val canPublish = drawn.get()
        val startNs = System.nanoTime()
        // Non-null because ensureBuffers ran just before, under the same lock.
        val bitmap = buffers!![backIndex]
        val target = if (canPublish) {
            // Without a pixel address, the frame is skipped and not counted as dropped.
            val pixels = bitmap.peekPixels() ?: return
            // Skia's rowBytes is the stride because it may exceed width*4; scratch uses exactly
            // width*4.
            Pointer(pixels.addr) to bitmap.rowBytes.toLong()
        } else {
            scratch!! to width.toLong() * BYTES_PER_PIXEL
        }

        sizeMem.setInt(0, width)
        sizeMem.setInt(4, height)
        strideMem.setLong(0, target.second)

        val params = RenderParams(
            listOf(
                17 to sizeMem, // MPV_RENDER_PARAM_SW_SIZE
                18 to format, // MPV_RENDER_PARAM_SW_FORMAT
                19 to strideMem, // MPV_RENDER_PARAM_SW_STRIDE
                20 to target.first, // MPV_RENDER_PARAM_SW_POINTER
            ),
        )

        // On a negative result nothing is counted and backIndex stays, so the same image is
        // written next time.
        if (lib.mpv_render_context_render(context, params.memory) >= 0) {
            renderNanos.addAndGet(System.nanoTime() - startNs)
            // Sin imagen libre no se publica esta vuelta.
            if (!canPublish) {
                droppedFrames.incrementAndGet()
                return
            }
            // Tells Skia the pixels changed, since mpv wrote them natively.
            bitmap.notifyPixelsChanged()
            // Cleared before publishing, so the next frame waits for onFrameDrawn before writing
            // again.
            drawn.set(false)
            // El contador avisa a Compose de que hay un frame nuevo.
            image = bitmap.asComposeImageBitmap()
            frameNumber = renderedFrames.incrementAndGet()
            // Alternamos: la imagen que acabamos de pintar se queda quieta y mpv
            // escribe en la otra, lista para el siguiente frame.
            backIndex = 1 - backIndex
        }
    }

    override fun close() {
        // Only the first call proceeds; later calls return at once.
        if (!running.compareAndSet(true, false)) return
        // Wakes the thread from tryAcquire so it sees running = false without waiting out the
        // timeout.
        wakeup.release()
        thread.join(JOIN_TIMEOUT_MS)

        synchronized(contextLock) {
            if (freed) return
            freed = true
            // Se quita el callback antes de liberar el contexto.
            lib.mpv_render_context_set_update_callback(context, null, null)
            lib.mpv_render_context_free(context)
            buffers = null
        }
    }
}
