@file:JvmName("LibMpvKt")

package com.elredex.desktop.mpv

import com.sun.jna.Memory
import com.sun.jna.Pointer
import kotlin.text.Charsets

/**
 * Reads a NUL-terminated C string returned by libmpv, then frees it with `mpv_free`.
 * Returns null for a NULL pointer.
 */
internal fun LibMpv.takeString(ptr: Pointer?): String? {
    ptr ?: return null
    return try {
        ptr.getString(0, "UTF-8")
    } finally {
        // In finally so the buffer is freed even if decoding throws; ptr must not be used
        // afterwards.
        mpv_free(ptr)
    }
}

/** Allocates a NUL-terminated UTF-8 buffer for passing as a `const char *` argument. */
internal fun nativeString(value: String): Memory {
    val bytes = value.toByteArray(Charsets.UTF_8)
    val memory = Memory((bytes.size + 1).toLong())
    memory.write(0, bytes, 0, bytes.size)
    // The copy fills only bytes.size bytes, so the terminator is written explicitly; "ab" uses 3
    // bytes.
    memory.setByte(bytes.size.toLong(), 0)
    return memory
}
