package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.elredex.core.model.Category
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.pinRemoved
import com.elredex.desktop.ui.pinSaved

/** Stores whether the given category is locked. */
suspend fun setCategoryLock(graph: AppGraph, category: Category, locked: Boolean) {
    graph.live.setCategoryLocked(category.id, locked)
}

/** Applies the dialog, reporting the outcome to the screen. */
internal suspend fun submitPin(
    mode: PinDialogMode,
    graph: AppGraph,
    texts: Texts,
    onDone: (String) -> Unit,
    newPin: MutableState<String>,
    current: MutableState<String>,
    error: MutableState<String>,
) {
    val result = when (mode) {
        PinDialogMode.Set -> graph.parentalControl.setPin(newPin.value)
        // Change and Remove pass the entered current PIN, while Set sends none.
        PinDialogMode.Change -> graph.parentalControl.changePin(current.value, newPin.value)
        PinDialogMode.Remove -> graph.parentalControl.removePin(current.value)
    }
    // describe gives null on success; otherwise its message is shown as the dialog error and
    // onDone is never called.
    describe(texts, result)?.let { error.value = it } ?: onDone(
        when (mode) {
            // Set and Change both report pinSaved.
            PinDialogMode.Remove -> texts.pinRemoved
            else -> texts.pinSaved
        },
    )
}
