/*
 * Keeps one reminder per programme id, with copies of the programme title, channel name and start
 * time, so reminders are listed without reading the guide.
 */
package com.elredex.core.database

import com.elredex.core.model.Reminder
import kotlinx.coroutines.flow.Flow

/** Programme reminders, one per programme. */
class ReminderDao internal constructor(private val db: C0reDatabase) {
    private val tables = setOf(Schema.REMINDERS)

    /**
     * getLong(1) reads the first column, since JDBC counts columns from 1.
     */
    fun observeProgramIds(): Flow<Set<Long>> =
        db.observe(tables) { it.query("SELECT program_id FROM reminders") { r -> r.getLong(1) }.toSet() }

    fun observeFrom(fromMs: Long): Flow<List<Reminder>> = db.observe(tables) {
        it.query("SELECT * FROM reminders WHERE start_ms >= ? ORDER BY start_ms", fromMs) { r ->
            Reminder(
                programId = r.getLong("program_id"), channelId = r.getLong("channel_id"),
                programTitle = r.getString("program_title"), channelName = r.getString("channel_name"), startMs = r.getLong("start_ms"),
            )
        }
    }

    /**
     * program_id is the primary key, so a second reminder for the same programme replaces the
     * first row.
     */
    fun insert(reminder: Reminder) = db.transaction(tables) {
        it.update(
            "INSERT OR REPLACE INTO reminders (program_id, channel_id, program_title, channel_name, start_ms) VALUES (?, ?, ?, ?, ?)",
            reminder.programId, reminder.channelId, reminder.programTitle, reminder.channelName, reminder.startMs,
        )
    }

    fun delete(programId: Long) = db.transaction(tables) { it.update("DELETE FROM reminders WHERE program_id = ?", programId) }

    /**
     * The test is strict, so a reminder starting exactly at ms stays. That matches the >= used by
     * observeFrom.
     */
    fun deleteStartedBefore(ms: Long) = db.transaction(tables) { it.update("DELETE FROM reminders WHERE start_ms < ?", ms) }
}
