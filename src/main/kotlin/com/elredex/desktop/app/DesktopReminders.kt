package com.elredex.desktop.app

import com.elredex.core.model.Reminder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Desktop reminders. Polls the upcoming schedule and fires a native system-tray
 * notification when a programme becomes due according to [ReminderPolicy].
 *
 * When no tray is available, or showing the notification fails, the reminder is
 * emitted on the in-app [fallback] channel instead. Clicking a tray notification
 * emits that reminder's channel via [openChannel].
 */
class DesktopReminders(
    private val graph: AppGraph,
    private val pollMs: Long = 20_000,
) {
    private val fired = HashSet<Long>()
    private val fallbackFlow = MutableSharedFlow<Reminder>(extraBufferCapacity = 16)

    /** Emits reminders that could not be shown as a native tray notification. */
    val fallback: SharedFlow<Reminder> = fallbackFlow

    private val openFlow = MutableSharedFlow<Long>(extraBufferCapacity = 4)

    /** Emits the channelId to open when the user acts on a reminder (tray click). */
    val openChannel: SharedFlow<Long> = openFlow

    fun start(scope: CoroutineScope) {
        scope.launch {
            while (isActive) {
                // A failing tick is swallowed so one bad poll does not end the loop; the delay
                // still applies.
                runCatching { tick() }
                delay(pollMs)
            }
        }
    }

    internal suspend fun tick() {
        val prefs = graph.preferences.preferences.first()
        val now = graph.clock.nowMs()
        // Pruning runs before the enabled check, with the same cutoff as the upcoming query, so
        // old entries are dropped even while reminders are off.
        graph.reminders.prune(now - ReminderPolicy.GRACE_MS)
        if (!prefs.remindersEnabled) return
        val upcoming = graph.reminders.upcoming(now - ReminderPolicy.GRACE_MS).first()
        for (r in ReminderPolicy.due(upcoming, now, prefs.reminderLeadMinutes, fired)) {
            // Marked before notifying, so a reminder that notify drops is never retried.
            fired.add(r.programId)
            notify(r)
        }
    }

    private fun notify(reminder: Reminder) {
        if (showInTray(reminder)) return
        // tryEmit never suspends; the reminder is lost when 16 are already buffered.
        fallbackFlow.tryEmit(reminder)
    }

    /** @return true iff a native system-tray notification was displayed ([AppGraph.notifications]). */
    private fun showInTray(reminder: Reminder): Boolean =
        // A click opens the current reminder's channel (one per reminder).
        graph.notifications.showInTray(reminder.title, reminder.channelName) { openFlow.tryEmit(reminder.channelId) }

    fun close() = graph.notifications.close()
}
