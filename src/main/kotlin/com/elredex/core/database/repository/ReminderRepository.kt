package com.elredex.core.database.repository

import com.elredex.core.database.ReminderDao
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.core.model.Reminder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/** Programme reminders; when they fire is decided by the desktop side. */
class ReminderRepository(private val reminderDao: ReminderDao) {
    fun programIdsWithReminder(): Flow<Set<Long>> = reminderDao.observeProgramIds()

    /** Stores a reminder for [program]; returns why not, or null when it was stored. */
    suspend fun scheduleReminder(channel: Channel, program: EpgProgram): ReminderFailure? {
        if (program.startMs <= System.currentTimeMillis()) return ReminderFailure.ALREADY_STARTED
        withContext(Dispatchers.IO) {
            reminderDao.insert(Reminder(program.id, channel.id, program.title, channel.name, program.startMs))
        }
        return null
    }

    suspend fun cancelReminder(programId: Long) = withContext(Dispatchers.IO) { reminderDao.delete(programId) }

    /** Reminders of programmes starting at or after [fromMs]. */
    fun upcoming(fromMs: Long): Flow<List<Reminder>> = reminderDao.observeFrom(fromMs)

    /** Drops reminders of programmes that started before [olderThanMs]. */
    suspend fun prune(olderThanMs: Long) = withContext(Dispatchers.IO) { reminderDao.deleteStartedBefore(olderThanMs) }
}
