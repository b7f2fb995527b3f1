package com.elredex.desktop.mpv

import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.Pointer

/**
 * Remembers the process-wide X11 error handler and reinstalls it on demand, so a
 * handler installed later by native code can be replaced with the captured one.
 *
 * Does nothing off Linux or when libX11 cannot be loaded.
 */
internal object X11ErrorHandler {

    private const val LIB_X11 = "X11"
    private const val SET_ERROR_HANDLER = "XSetErrorHandler"

    // Bare XSetErrorHandler, loaded once; null when libX11 cannot be loaded.
    private val setErrorHandler: Function? by lazy {
        runCatching {
            NativeLibrary.getInstance(LIB_X11).getFunction(SET_ERROR_HANDLER)
        }.getOrNull()
    }

    // The handler captured by the first successful capture(); checked again under the lock.
    @Volatile
    private var javaHandler: Pointer? = null

    fun capture() {
        // This check runs without the lock; the volatile read makes a handler stored under the
        // lock visible.
        if (!Platform.isLinux() || javaHandler != null) return
        val fn = setErrorHandler ?: return
        synchronized(this) {
            val current = javaHandler
            if (current != null) return  // double-checked
            // Xlib has no getter for the error handler: passing null installs its default and
            // returns the handler it replaced, which the next line reinstates.
            val previous = fn.invokePointer(arrayOf<Any?>(null))  // read the current handler
            fn.invokePointer(arrayOf<Any?>(previous))  // put it straight back (no net change)
            // If the returned pointer is null, nothing is stored, and a later capture() swaps
            // again.
            javaHandler = previous
        }
    }

    /**
     * Reinstall the captured handler.
     *
     * Without a prior `capture()` (`javaHandler == null`), or off Linux, this is a no-op.
     */
    fun restore() {
        if (!Platform.isLinux()) return
        val handler = javaHandler ?: return
        setErrorHandler?.invokePointer(arrayOf<Any?>(handler))
    }
}
