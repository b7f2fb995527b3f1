/*
 * Plain value holding one cast message's addressing, namespace and text payload.
 */
package com.elredex.desktop.app

internal data class CastMessage(
    val source: String,
    val destination: String,
    val namespace: String,
    val payload: String,
)
