/*
 * Suspending click block that flips a programme's reminder through the reminders service from
 * graph, choosing by the current reminder state.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.State
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.desktop.app.AppGraph
import kotlinx.coroutines.CoroutineScope

// Reminder click: removes an existing reminder, otherwise adds one
// for the programme.
private class EpgReminderToggle(
    private val graph: AppGraph,
    private val p: EpgProgram,
    private val channel: Channel,
    private val hasReminder: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val reminders = graph.reminders
        // The state is read at run time, not at construction, so the choice follows the latest
        // reminder status.
        if (hasReminder.value) {
            reminders.cancelReminder(p.id)
        } else {
            reminders.scheduleReminder(channel, p)
        }
    }
}
