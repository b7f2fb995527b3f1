/*
 * Renders the parental-control part of the settings: the PIN status, buttons that open a PIN
 * dialog in Set, Change or Remove mode, and one expandable list of categories per content kind,
 * each with a lock checkbox. ParentalSection owns two pieces of state: which dialog mode is open,
 * and the message from the last finished dialog. PinDialog keeps its own input state. On confirm
 * it checks the inputs locally, then calls the parental control in a coroutine. An error keeps the
 * dialog open and shows it inline; success goes through onDone, which stores the message and
 * closes the dialog. PinCheck results become user text through describe, and category locks are
 * written straight to the live repository and shown again from its flow.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.elredex.core.model.Category
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.pinRemoved
import com.elredex.desktop.ui.pinSaved
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.elredex.core.datastore.PinCheck
import com.elredex.core.model.ContentKind
import com.elredex.desktop.ui.confirm
import com.elredex.desktop.ui.lockedCategories
import com.elredex.desktop.ui.lockedCategoriesHint
import com.elredex.desktop.ui.noCategories
import com.elredex.desktop.ui.parentalTitle
import com.elredex.desktop.ui.pinChange
import com.elredex.desktop.ui.pinCurrent
import com.elredex.desktop.ui.pinInvalid
import com.elredex.desktop.ui.pinLockedUntil
import com.elredex.desktop.ui.pinMismatch
import com.elredex.desktop.ui.pinNew
import com.elredex.desktop.ui.pinRemove
import com.elredex.desktop.ui.pinRepeat
import com.elredex.desktop.ui.pinSet
import com.elredex.desktop.ui.pinStatusNone
import com.elredex.desktop.ui.pinStatusSet
import com.elredex.desktop.ui.pinWrong
import kotlinx.coroutines.launch

/** Stores whether the given category is locked. */
suspend fun setCategoryLock(graph: AppGraph, category: Category, locked: Boolean) {
    // Stores the flag by category id only, so the rest of the Category object plays no part in the
    // write.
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
    // Set reads only newPin, Remove reads only current, and Change reads both, so the dialog state
    // a caller must fill depends on the mode.
    val result = when (mode) {
        PinDialogMode.Set -> graph.parentalControl.setPin(newPin.value)
        PinDialogMode.Change -> graph.parentalControl.changePin(current.value, newPin.value)
        PinDialogMode.Remove -> graph.parentalControl.removePin(current.value)
    }
    // The assignment inside let yields Unit, which is non-null, so onDone runs only when describe
    // gives null, that is on Success or NoPinSet. Remove then reports pinRemoved, and Set or
    // Change report pinSaved.
    texts.describe(result)?.let { error.value = it } ?: onDone(
        when (mode) {
            PinDialogMode.Remove -> texts.pinRemoved
            else -> texts.pinSaved
        },
    )
}

/**
 * Maps a check result to error text, or null when there is nothing to report. Wrong carries the
 * remaining attempt count into the message, and LockedOut formats untilMs through formatTime.
 * NoPinSet is treated like Success.
 */
private fun Texts.describe(check: PinCheck): String? = when (check) {
    is PinCheck.Wrong -> pinWrong(check.remainingAttempts)
    is PinCheck.LockedOut -> pinLockedUntil(formatTime(check.untilMs))
    PinCheck.Success, PinCheck.NoPinSet -> null
}

@Composable
fun ParentalSection(graph: AppGraph, texts: Texts) {
    // Until the flow emits, isSet is false, so the section first shows the "no PIN" status and
    // only the Set button.
    val isSet by graph.parentalControl.isPinSet().collectAsState(initial = false)
    // null means no dialog is shown; any other value picks the mode of the one dialog that is
    // composed below.
    var dialogMode by remember { mutableStateOf<PinDialogMode?>(null) }
    // Holds the message of the last successful dialog until another dialog is opened.
    var info by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(texts.parentalTitle, style = MaterialTheme.typography.titleMedium)
        Text(
            if (isSet) texts.pinStatusSet else texts.pinStatusNone,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isSet) {
                // Each opening button clears info first, so an old success message is not left
                // under a newly opened dialog.
                TextButton(onClick = { info = null; dialogMode = PinDialogMode.Change }) {
                    Text(texts.pinChange)
                }
                TextButton(onClick = { info = null; dialogMode = PinDialogMode.Remove }) {
                    Text(texts.pinRemove)
                }
            } else {
                TextButton(onClick = { info = null; dialogMode = PinDialogMode.Set }) {
                    Text(texts.pinSet)
                }
            }
        }
        info?.let { Text(it, style = MaterialTheme.typography.bodySmall) }

        Text(texts.lockedCategories, style = MaterialTheme.typography.titleSmall)
        Text(
            texts.lockedCategoriesHint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Each kind gets its own collapsible list with its own remembered expanded state and flow.
        CategoryLocks(graph, texts.navLive, ContentKind.LIVE, texts)
        CategoryLocks(graph, texts.navMovies, ContentKind.MOVIE, texts)
        CategoryLocks(graph, texts.navSeries, ContentKind.SERIES, texts)
    }

    // The dialog is composed only while a mode is set. Dismissing clears the mode and keeps info;
    // finishing sets info to the reported message and then clears the mode.
    dialogMode?.let { mode ->
        PinDialog(
            graph = graph,
            texts = texts,
            mode = mode,
            onDismiss = { dialogMode = null },
            onDone = { message ->
                info = message
                dialogMode = null
            },
        )
    }
}

@Composable
private fun PinDialog(
    graph: AppGraph,
    texts: Texts,
    mode: PinDialogMode,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // These states belong to the dialog's composition. Because the dialog leaves composition when
    // dialogMode becomes null, every reopening starts with empty fields and no error.
    var current by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope belongs to the dialog's composition, and the PIN calls below are launched in it.
    val scope = rememberCoroutineScope()

    // Masked input that only accepts up to 8 digits.
    @Composable
    fun field(value: String, label: String, onChange: (String) -> Unit) {
        // Input is reduced to digits and cut to 8 characters. For example, pasting "12a34567890"
        // leaves "12345678", so no field can ever hold more than 8 digits.
        OutlinedTextField(
            value = value,
            onValueChange = { onChange(it.filter(Char::isDigit).take(8)) },
            label = { Text(label) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
    }

    // Set asks only for the new PIN and its repetition, Remove asks only for the current PIN, and
    // Change asks for all three.
    val needsCurrent = mode != PinDialogMode.Set
    val needsNew = mode != PinDialogMode.Remove
    // Enables the confirm button. The current PIN needs at least 4 digits, and the field caps it
    // at 8. The new PIN must have 4 to 8 digits. The repeat field is not part of this check; a
    // mismatch is caught on click.
    val inputsOk =
        (!needsCurrent || current.length >= 4) &&
            (!needsNew || pin.length in 4..8)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                when (mode) {
                    PinDialogMode.Set -> texts.pinSet
                    PinDialogMode.Change -> texts.pinChange
                    PinDialogMode.Remove -> texts.pinRemove
                }
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (needsCurrent) {
                    field(current, texts.pinCurrent) { current = it }
                }
                if (needsNew) {
                    field(pin, texts.pinNew) { pin = it }
                    field(confirm, texts.pinRepeat) { confirm = it }
                }
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = inputsOk,
                onClick = {
                    if (needsNew && pin != confirm) {
                        // A mismatch stops the click before any call is made, and the dialog stays
                        // open with the error.
                        error = texts.pinMismatch
                        return@TextButton
                    }
                    if (needsNew && pin.length !in 4..8) {
                        // Repeats the length rule from inputsOk inside the click handler, before
                        // the coroutine starts.
                        error = texts.pinInvalid
                        return@TextButton
                    }
                    scope.launch {
                        // The mode captured here is the one the dialog was composed with, so each
                        // branch calls exactly one control method.
                        val control = graph.parentalControl
                        when (mode) {
                            PinDialogMode.Set -> {
                                // The Set branch does not pass the result of setPin through
                                // describe; it reports pinStatusSet as soon as the call returns.
                                control.setPin(pin)
                                onDone(texts.pinStatusSet)
                            }
                            PinDialogMode.Change -> {
                                // A Wrong or LockedOut result keeps the dialog open with its text;
                                // any other result closes it with the "PIN set" status as the
                                // message.
                                val problem = texts.describe(control.changePin(current, pin))
                                if (problem != null) error = problem else onDone(texts.pinStatusSet)
                            }
                            PinDialogMode.Remove -> {
                                val problem = texts.describe(control.removePin(current))
                                // A successful removal reports the "no PIN" status text as the
                                // info message.
                                if (problem != null) error = problem else onDone(texts.pinStatusNone)
                            }
                        }
                    }
                },
            ) { Text(texts.confirm) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(texts.cancel) }
        },
    )
}

@Composable
private fun CategoryLocks(
    graph: AppGraph,
    title: String,
    kind: ContentKind,
    texts: Texts,
) {
    // remember(kind) keeps one flow instance across recompositions, so collectAsState does not
    // start a new collection each time. Until the flow emits, the list is empty and the header
    // reads (0/0).
    val categories by remember(kind) { graph.live.categories(kind, true) }
        .collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Every kind starts collapsed and keeps its own toggle, because each CategoryLocks call
    // remembers its own state.
    var expanded by remember(kind) { mutableStateOf(false) }
    // With 3 locked out of 10 categories, the header reads "▸ Title (3/10)" when collapsed and "▾
    // Title (3/10)" when open.
    val lockedCount = categories.count { it.isLocked }

    TextButton(onClick = { expanded = !expanded }) {
        val arrow = if (expanded) "▾" else "▸"
        Text("$arrow $title ($lockedCount/${categories.size})")
    }
    // While collapsed, nothing below the header is composed.
    if (!expanded) return

    // On an empty list, only this hint is shown, since the loop below then draws no rows.
    if (categories.isEmpty()) {
        Text(
            texts.noCategories,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    for (category in categories) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // checked follows the collected flow rather than local state, so a tick only shows
            // once the repository write makes categories emit again.
            Checkbox(
                checked = category.isLocked,
                onCheckedChange = { locked ->
                    scope.launch { graph.live.setCategoryLocked(category.id, locked) }
                },
            )
            // weight(1f) lets the name take the rest of the row after the checkbox.
            Text(category.displayName, modifier = Modifier.weight(1f))
        }
    }
}
