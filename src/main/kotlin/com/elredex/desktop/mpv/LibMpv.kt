package com.elredex.desktop.mpv

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.NativeLong
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference
import java.io.File

/**
 * JNA binding over the libmpv client C API and its software render API.
 */
@Suppress("FunctionName")
interface LibMpv : Library {

    fun mpv_client_api_version(): NativeLong
    fun mpv_free(data: Pointer)
    fun mpv_error_string(error: Int): String?

    fun mpv_create(): Pointer?
    fun mpv_initialize(ctx: Pointer): Int
    fun mpv_terminate_destroy(ctx: Pointer)
    fun mpv_wakeup(ctx: Pointer)

    fun mpv_set_option_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_set_property_string(ctx: Pointer, name: String, data: String): Int
    /**
     * A non-null result must be released with mpv_free; takeString does this.
     */
    fun mpv_get_property_string(ctx: Pointer, name: String): Pointer?
    fun mpv_command(ctx: Pointer, args: Array<String?>): Int
    fun mpv_request_log_messages(ctx: Pointer, minLevel: String): Int

    fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer?

    // --- render API ---
    fun mpv_render_context_create(res: PointerByReference, mpv: Pointer, params: Pointer): Int
    /**
     * JNA keeps only a weak reference to a callback, so the caller must hold the UpdateCallback
     * while it is registered.
     */
    fun mpv_render_context_set_update_callback(ctx: Pointer, callback: UpdateCallback?, data: Pointer?)
    /**
     * The returned flags are a bitmask; test them against RENDER_UPDATE_FRAME.
     */
    fun mpv_render_context_update(ctx: Pointer): Long
    fun mpv_render_context_render(ctx: Pointer, params: Pointer): Int
    fun mpv_render_context_free(ctx: Pointer)

    /** Called by libmpv when a render update is ready. */
    fun interface UpdateCallback : Callback {
        fun invoke(data: Pointer?)
    }

    companion object {
        // mpv_event_id values we act on.
        const val EVENT_NONE = 0
        const val EVENT_SHUTDOWN = 1
        const val EVENT_LOG_MESSAGE = 2
        const val EVENT_END_FILE = 7
        const val EVENT_FILE_LOADED = 8
        const val EVENT_PLAYBACK_RESTART = 21
        /**
         * This is an mpv_end_file_reason value, not an event id.
         */
        const val END_FILE_REASON_ERROR = 4

        // mpv_render_param_type values (render.h).
        const val RENDER_PARAM_INVALID = 0
        const val RENDER_PARAM_API_TYPE = 1
        const val RENDER_PARAM_SW_SIZE = 17
        const val RENDER_PARAM_SW_FORMAT = 18
        const val RENDER_PARAM_SW_STRIDE = 19
        const val RENDER_PARAM_SW_POINTER = 20

        /** mpv_render_update_flag.MPV_RENDER_UPDATE_FRAME. */
        const val RENDER_UPDATE_FRAME = 1L

        /** Client API major version accepted with any minor. */
        const val API_MAJOR = 2L

        /** Oldest libmpv *minor* still compatible with the client-API *major 1*. */
        const val MIN_API_V1_MINOR = 109L

        /**
         * Tried in this order; the first one that loads wins.
         */
        val SYSTEM_LIBRARY_NAMES = listOf("libmpv.so.2", "libmpv.so.1", "mpv")
        val BUNDLED_FILE_NAMES = listOf("libmpv-2.dll", "mpv-2.dll")

        /**
         * `mpv_client_api_version()` packs `(major << 16) | minor`. Accepts any
         * major 2, and any major 1 whose minor is at least [MIN_API_V1_MINOR].
         */
        fun isSupported(version: Long): Boolean {
            // Example: 1.109 packs to 65536 + 109 = 65645, giving major 1 and minor 109, which is
            // accepted; 1.108 is not.
            val major = version ushr 16
            val minor = version and 0xFFFF
            return major == API_MAJOR || (major == API_MAJOR - 1 && minor >= MIN_API_V1_MINOR)
        }

        /** Loads `libmpv.so.2` / `libmpv.so.1` / `mpv` from the system loader path. */
        private fun loadSystem(options: Map<String, Any?>): LibMpv {
            var last: Throwable? = null
            for (name in SYSTEM_LIBRARY_NAMES) {
                try {
                    return Native.load(name, LibMpv::class.java, options)
                } catch (e: UnsatisfiedLinkError) {
                    last = e
                }
            }
            // Only the last failure's message is kept, so earlier names' errors are lost.
            throw UnsatisfiedLinkError("libmpv not found (${SYSTEM_LIBRARY_NAMES.joinToString()}): ${last?.message}")
        }

        /**
         * Loads libmpv. A bundled copy in [resourcesDir] wins; otherwise the system
         * loader path is searched. Then verifies the client API version.
         */
        fun load(resourcesDir: File? = appResourcesDir()): LibMpv {
            // Makes JNA decode String arguments and returns as UTF-8 instead of the platform
            // default encoding.
            val options = mapOf(Library.OPTION_STRING_ENCODING to "UTF-8")
            // Null when resourcesDir is null or neither bundled file exists; that falls back to
            // the system path.
            val bundled = resourcesDir?.let { dir ->
                BUNDLED_FILE_NAMES.map { File(dir, it) }.firstOrNull { it.isFile }
            }
            val lib = if (bundled != null) {
                // A failure here propagates; the system path is not tried as a fallback.
                Native.load(bundled.absolutePath, LibMpv::class.java, options)
            } else {
                loadSystem(options)
            }
            // Checked after loading, so an unsupported library fails with the same
            // UnsatisfiedLinkError type as a missing one.
            val version = lib.mpv_client_api_version().toLong()
            if (!isSupported(version)) {
                throw UnsatisfiedLinkError(
                    "libmpv client API ${version ushr 16}.${version and 0xFFFF} not supported " +
                        "(need 1.$MIN_API_V1_MINOR+ or 2.x)",
                )
            }
            return lib
        }

        /** The Compose application resources directory (null when the property is unset). */
        fun appResourcesDir(): File? =
            System.getProperty("compose.application.resources.dir")?.let { File(it) }

        /**
         * Sets the C numeric locale process-wide via `setlocale(LC_NUMERIC, "C")`.
         * A no-op on Windows; failures are ignored.
         */
        fun ensureCNumericLocale() {
            if (Platform.isWindows()) return
            // LC_NUMERIC differs across platforms: 1 on Linux, 4 on macOS.
            val lcNumeric = if (Platform.isMac()) 4 else 1
            // Swallows a missing C library or setlocale symbol; the locale then stays unchanged.
            runCatching {
                NativeLibrary.getInstance(Platform.C_LIBRARY_NAME)
                    .getFunction("setlocale")
                    .invokePointer(arrayOf<Any>(lcNumeric, "C"))
            }
        }
    }
}
