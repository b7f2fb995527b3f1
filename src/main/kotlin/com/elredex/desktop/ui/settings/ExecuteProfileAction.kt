package com.elredex.desktop.ui.settings

import com.elredex.core.data.profile.ProfileResult

/**
 * Runs the parked [action] with [pin]; runs [onDone] on success.
 */
private suspend fun executeProfileAction(
    action: suspend (String) -> ProfileResult,
    pin: String,
    onDone: () -> Unit,
): ProfileResult =
    action(pin).also { outcome ->
        if (outcome == ProfileResult.Done) onDone()
    }
