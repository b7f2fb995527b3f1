/*
 * Shows each fired reminder as a long snackbar built from its title and channel name, and opens
 * that reminder's channel only if the user taps the open action.
 */
package com.elredex.desktop.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.elredex.core.model.Reminder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// A reminder firing: snackbar with an "Open" action back to its channel.
internal class ReminderCollector(
    private val snackbar: SnackbarHostState,
    private val texts: Texts,
    private val scope: CoroutineScope,
    private val state: AppState,
    private val pendingMessage: MutableState<String?>,
) : FlowCollector<Reminder> {
    override suspend fun emit(value: Reminder) {
        val message = texts.reminderText(value.title, value.channelName)
        val label = texts.reminderOpen
        // showSnackbar suspends until the snackbar is dismissed or its action is tapped, so later
        // reminders wait in the collector until this one ends.
        val result = snackbar.showSnackbar(
            message = message,
            actionLabel = label,
            duration = SnackbarDuration.Long,
        )
        if (result == SnackbarResult.ActionPerformed) {
            openChannelById(scope, state, texts, pendingMessage, value.channelId)
        }
    }
}
