package com.elredex.core.data.sync

import java.io.File
import java.io.InputStream
import java.net.URI

/** Opens local files given as `file:` URI (what the source editor stores) or as a path. */
object FileLocalContentOpener : LocalContentOpener {
    override fun open(uri: String): InputStream =
        (if (uri.startsWith("file:")) File(URI(uri)) else File(uri)).inputStream()
}
