package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState

/** Submits the entered PIN, shows the returned error (if any) and clears the PIN field. */
private suspend fun pinPromptSubmit(
    onSubmit: suspend (String) -> String?,
    pinState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    // A null result clears any earlier error; the PIN field empties either way.
    errorState.value = onSubmit(pinState.value)
    pinState.value = ""
}
