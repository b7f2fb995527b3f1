/*
 * Enumerates the external player kinds, with CUSTOM beside the named players.
 */
package com.elredex.desktop.external

/** Known external players. */
enum class ExternalPlayerKind {
    VLC,
    MPV,
    MPC_HC,
    MPC_BE,
    POTPLAYER,
    SMPLAYER,
    CELLULOID,
    CUSTOM,
}
