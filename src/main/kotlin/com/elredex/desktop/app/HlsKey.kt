package com.elredex.desktop.app

/** Schlüssel eines `#EXT-X-KEY`: URL und optionaler IV. */
class HlsKey(val url: String, val iv: ByteArray?)
