package com.elredex.desktop.mpv

/**
 * Acción que decide el watchdog.
 */
sealed interface WatchdogAction {
    /** No hay nada que hacer. */
    data object None : WatchdogAction

    /** Reconectar. */
    data class Reconnect(
        /** Número del intento de reconexión. */
        val attempt: Int,
        /** Número máximo de reconexiones. */
        val max: Int,
        /** Retardo en milisegundos. */
        val delayMs: Long,
    ) : WatchdogAction

    /** Se agotaron los reintentos. */
    data object GiveUp : WatchdogAction
}
