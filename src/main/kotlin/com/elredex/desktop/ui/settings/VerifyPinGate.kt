package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState

import com.elredex.core.datastore.PinCheck
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.pinWrong
import com.elredex.desktop.ui.stPinPrompt

/**
 * Verifies the entered PIN and runs [onUnlocked] on success; a wrong PIN shows the remaining
 * attempts, any other result shows the PIN prompt.
 */
suspend fun verifyPinGate(
    e: SettingsEnv,
    pin: MutableState<String>,
    t: Texts,
    error: MutableState<String>,
    onUnlocked: () -> Unit,
) {
    val r = e.graph.parentalControl.verify(pin.value)
    // On Wrong or other results, onUnlocked is not called.
    when (r) {
        // On Success, error keeps its previous text.
        PinCheck.Success -> onUnlocked()
        is PinCheck.Wrong -> error.value = t.pinWrong(r.remainingAttempts)
        else -> error.value = t.stPinPrompt
    }
}
