/*
 * Releases the multi-view slots when the DisposableEffect is disposed, handing the shared jobs and
 * slots to release.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.Job

/** マルチ表示の解放。MultiViewScreen の DisposableEffect 破棄時に 4 スロットすべてを解放する。 */
internal class MultiViewDisposer(
    private val jobs: Array<Job?>,
    private val slots: SnapshotStateList<Slot?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Slot indices 0 to 3 are released in order.
        repeat(4) { release(slots, jobs, it) }
    }
}
