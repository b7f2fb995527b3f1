package com.elredex.desktop.app

/**
 * Ausnahme mit grober Fehlerklasse (failure) zusätzlich zur Meldung.
 */
class HlsException(val failure: HlsFailure, message: String, cause: Throwable? = null) : Exception(message, cause)
