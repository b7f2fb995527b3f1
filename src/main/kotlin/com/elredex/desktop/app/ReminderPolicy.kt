package com.elredex.desktop.app

import com.elredex.core.model.Reminder
import java.util.concurrent.TimeUnit

/**
 * Pure reminder-firing policy. Fires N minutes before start, never after the
 * [GRACE_MS] window past start, and never twice for the same programme.
 */
object ReminderPolicy {
    /**
     * Five minutes. With lead 10, a reminder is eligible from 10 minutes before start until 5
     * minutes after it; DesktopReminders also prunes and queries with this cutoff.
     */
    const val GRACE_MS: Long = 5L * 60_000L

    /** The moment the reminder for [startMs] should fire, [leadMinutes] early. */
    fun triggerAtMs(startMs: Long, leadMinutes: Int): Long =
        startMs - TimeUnit.MINUTES.toMillis(leadMinutes.coerceAtLeast(0).toLong())

    /**
     * Reminders currently eligible to notify: due now ([nowMs] >= trigger), not yet
     * past [GRACE_MS] after start, and not already [alreadyFired].
     */
    fun due(
        reminders: List<Reminder>,
        nowMs: Long,
        leadMinutes: Int,
        alreadyFired: Set<Long>,
    ): List<Reminder> = reminders.filter { r ->
        r.programId !in alreadyFired &&
            nowMs >= triggerAtMs(r.startMs, leadMinutes) &&
            nowMs <= r.startMs + GRACE_MS
    }
}
