/*
 * Holds an external player's executable, kind and arguments preceding any header flags.
 */
package com.elredex.desktop.external

data class ExternalPlayer(
    val id: String,
    val name: String,
    val executable: String,
    val kind: ExternalPlayerKind,
    val prefixArgs: List<String> = emptyList(),
)
