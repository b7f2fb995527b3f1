/*
 * Immutable record of one codec check's status and detail, all strings.
 */
package com.elredex.desktop

data class CodecResult(
    val id: String,
    val category: String,
    val codec: String,
    val container: String,
    val status: String,
    val detail: String,
)
