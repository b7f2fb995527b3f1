package com.elredex.core.model

/** A reminder for the programme [programId] on channel [channelId], starting at [startMs]. */
data class Reminder(
    val programId: Long,
    val channelId: Long,
    val programTitle: String,
    val channelName: String,
    val startMs: Long,
) {
    /** The programme title, as the notification shows it. */
    val title: String get() = programTitle
}
