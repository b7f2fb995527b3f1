package com.elredex.core.data.sync

import java.io.InputStream

/** Opens a playlist the user picked on this device (a `file:` URI or a plain path). */
fun interface LocalContentOpener {
    fun open(uri: String): InputStream
}
