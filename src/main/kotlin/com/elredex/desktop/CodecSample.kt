/*
 * Immutable record describing one codec sample; only file may be null.
 */
package com.elredex.desktop

data class CodecSample(
    val id: String,
    val category: String,
    val codec: String,
    val container: String,
    val file: String?,
    val description: String,
)
