package com.elredex.desktop.ui

import androidx.compose.runtime.MutableState
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram

// A click on a programme cell opens the detail dialog.
private class EpgDetailAction(
    private val channel: Channel,
    private val p: EpgProgram,
    private val detail: MutableState<Pair<Channel, EpgProgram>?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null pair opens the dialog; a new click replaces the previous pair.
        detail.value = channel to p
    }
}
