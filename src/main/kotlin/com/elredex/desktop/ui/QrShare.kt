package com.elredex.desktop.ui

/**
 * The text shown as a QR code and, when present, its short code.
 */
data class QrShare(
    val payload: String,
    val code: String?,
)
