package com.elredex.core.database.repository

/** Why a reminder could not be scheduled. */
enum class ReminderFailure {
    /** The programme has already started. */
    ALREADY_STARTED,
}
