package com.elredex.desktop.mpv

import com.sun.jna.Memory
import com.sun.jna.Pointer

/**
 * Empaqueta una lista de mpv_render_param para las funciones mpv_render_context_* en un
 * array C de { int type; void* data; } terminado con type = MPV_RENDER_PARAM_INVALID,
 * con el layout con relleno que usan las cabeceras de mpv para x64.
 */
class RenderParams(entries: List<Pair<Int, Pointer>>) {
    companion object {
        // sizeof({int; void*}) en x64: el `void* data` lleva 4 bytes de relleno para
        // alinearse a 8, así que cada entrada ocupa 16 bytes.
        const val ENTRY_SIZE = 16
    }

    // +1 por la entrada centinela MPV_RENDER_PARAM_INVALID que cierra el array.
    val memory: Memory = Memory(((entries.size + 1) * ENTRY_SIZE).toLong())

    init {
        // Zeroes the padding bytes and the sentinel's data pointer, which the loop below never
        // writes.
        memory.clear()
        entries.forEachIndexed { i, (type, data) ->
            val offset = (i * ENTRY_SIZE).toLong()
            // `type` (MPV_RENDER_PARAM_*) es siempre pequeño, así que cabe en un Int.
            memory.setInt(offset, type)
            // Data sits 8 bytes into each entry: entry 2 has its type at 32 and its data at 40.
            memory.setPointer(offset + 8, data)
        }
        // La entrada centinela { type = MPV_RENDER_PARAM_INVALID (0), data = null } ya la
        // dejó a cero memory.clear(); la escribimos de forma explícita.
        memory.setInt((entries.size * ENTRY_SIZE).toLong(), 0)
    }
}
