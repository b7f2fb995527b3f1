/*
 * Settings screen for local profiles, driven by the `graph.profiles` flows and by suspend
 * operations that return a `ProfileResult`. Each change runs in a coroutine. `Done` clears the
 * error, other failures become localised copy through `describe`, and `PinRequired` stores a retry
 * closure in `pinAction`, which `PinPromptDialog` re-runs with the entered PIN. The edit form, the
 * delete confirmation and the PIN prompt are each shown while their nullable state is non-null and
 * closed by setting it back to null. The delete dialog closes itself before handing off to
 * `execute`, so at most the PIN prompt follows it.
 */
package com.elredex.desktop.ui.settings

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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.elredex.core.data.profile.ProfileResult
import com.elredex.core.model.Profile
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.profilesTitle
import com.elredex.desktop.ui.profileInvalidName
import com.elredex.desktop.ui.profileDuplicate
import com.elredex.desktop.ui.profileNotFound
import com.elredex.desktop.ui.profileCannotDeleteDefault
import com.elredex.desktop.ui.profilePinNeeded
import com.elredex.desktop.ui.pinWrong
import com.elredex.desktop.ui.pinLockedUntil
import com.elredex.desktop.ui.profileKids
import com.elredex.desktop.ui.profileActive
import com.elredex.desktop.ui.profileSwitch
import com.elredex.desktop.ui.profileRename
import com.elredex.desktop.ui.profileDelete
import com.elredex.desktop.ui.profileDeleteConfirm
import com.elredex.desktop.ui.profileAdd
import com.elredex.desktop.ui.profileName
import com.elredex.desktop.ui.pinLabel
import com.elredex.desktop.ui.confirm

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.launch

/**
 * Localised copy for a non-success [ProfileResult]. `Done` is not an error, so it maps to
 * null and callers treat it as success.
 */
fun Texts.describe(result: ProfileResult): String? = when (result) {
    // The `when` has no `else`, so it must cover every `ProfileResult` case to compile; a new
    // result type needs its own branch here.
    ProfileResult.Done -> null
    ProfileResult.InvalidName -> profileInvalidName
    ProfileResult.DuplicateName -> profileDuplicate
    ProfileResult.NotFound -> profileNotFound
    ProfileResult.CannotDeleteDefault -> profileCannotDeleteDefault
    ProfileResult.PinRequired -> profilePinNeeded
    is ProfileResult.WrongPin -> pinWrong(result.remainingAttempts)
    is ProfileResult.LockedOut -> pinLockedUntil(formatTime(result.untilMs))
}

/** Short local time for an epoch-millisecond instant. */
fun formatTime(ms: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))

/**
 * PIN prompt shared by PIN-gated profile actions. Only digits are accepted (at most 8), the
 * field is masked, and confirm is enabled from 4 digits on. A non-null result of [onSubmit]
 * is shown as an error.
 */
@Composable
fun PinPromptDialog(
    texts: Texts,
    title: String,
    onDismiss: () -> Unit,
    onSubmit: suspend (String) -> String?,
) {
    // Kept only while the dialog is composed; when the caller stops showing it, the next prompt
    // starts with an empty PIN.
    var pin by remember { mutableStateOf("") }
    // Only ever replaced by a newer non-null message; typing does not clear it.
    var error by remember { mutableStateOf<String?>(null) }
    // Tied to the dialog's composition, so a submit still running when the dialog leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // `pin` is read at click time. A null result leaves any earlier error on
                        // screen, and closing the dialog is up to the caller's own state.
                        val msg = onSubmit(pin)
                        if (msg != null) error = msg
                    }
                },
                enabled = pin.length >= 4,
            ) { Text(texts.confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(texts.cancel) } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Filtering runs before the cap, so non-digits never use up the 8 slots:
                // "12a34567890" becomes "12345678". `isDigit` also accepts non-ASCII Unicode
                // digits.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { value -> pin = value.filter { it.isDigit() }.take(8) },
                    label = { Text(texts.pinLabel) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}

/**
 * Profiles management: list every local profile, switch the active one, and add / rename /
 * toggle Kids / delete. Actions answered with `PinRequired` open the PIN prompt; failures
 * surface as localized copy ([describe]).
 */
@Composable
fun ProfilesSection(graph: AppGraph, texts: Texts) {
    // Until the flow emits, the list is empty and only the title and the add button are shown.
    val profiles by graph.profiles.profiles.collectAsState(initial = emptyList())
    // While this is null, no row is tagged active and every row offers Switch.
    val active by graph.profiles.activeProfile.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    // Section-level error line under the list. Only a `Done` from `execute` or from the PIN prompt
    // clears it.
    var message by remember { mutableStateOf<String?>(null) }
    // Null hides the edit dialog. A null `id` means adding a profile and a non-null `id` means
    // editing that profile.
    var form by remember { mutableStateOf<ProfileForm?>(null) }
    var formError by remember { mutableStateOf<String?>(null) }
    // Holds the operation to retry with a PIN; while non-null the PIN prompt is shown and each
    // submit calls it.
    var pinAction by remember { mutableStateOf<(suspend (String) -> ProfileResult)?>(null) }
    // Profile awaiting delete confirmation; null hides that dialog.
    var deleteTarget by remember { mutableStateOf<Profile?>(null) }

    /** Run [action] without a PIN; on `PinRequired` escalate to the PIN prompt. */
    fun execute(action: suspend (String?) -> ProfileResult, onDone: () -> Unit = {}) {
        // The first attempt always passes a null PIN, so a PIN is only asked for when the
        // operation answers `PinRequired`.
        scope.launch {
            when (val r = action(null)) {
                ProfileResult.Done -> {
                    message = null
                    onDone()
                }
                // The closure re-runs the same `action` with the PIN, calls `onDone` only on
                // `Done`, and returns the result so the prompt can show `WrongPin` or `LockedOut`
                // copy. Failures on the first attempt go to `message` instead.
                ProfileResult.PinRequired -> pinAction = { pin ->
                    action(pin).also { if (it == ProfileResult.Done) onDone() }
                }
                else -> message = texts.describe(r)
            }
        }
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(texts.profilesTitle, style = MaterialTheme.typography.titleMedium)
        profiles.forEach { profile ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(profile.name)
                    // For example, a Kids profile that is also active shows "Kids · Active" under
                    // its name.
                    val tags = buildList {
                        if (profile.isKids) add(texts.profileKids)
                        if (profile.id == active?.id) add(texts.profileActive)
                    }
                    if (tags.isNotEmpty()) {
                        Text(
                            tags.joinToString(" · "),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Compared by id, so a fresh `Profile` instance from a later emission still
                // matches the active one.
                if (profile.id != active?.id) {
                    TextButton(onClick = {
                        execute({ graph.profiles.setActiveProfile(profile.id, pin = it) })
                    }) { Text(texts.profileSwitch) }
                }
                // The rename form is prefilled with the current name and Kids flag, so it also
                // changes the Kids setting.
                TextButton(onClick = {
                    formError = null
                    form = ProfileForm(id = profile.id, name = profile.name, isKids = profile.isKids)
                }) { Text(texts.profileRename) }
                // The default profile gets no delete button.
                if (!profile.isDefault) {
                    TextButton(onClick = {
                        deleteTarget = profile
                    }) { Text(texts.profileDelete) }
                }
            }
        }
        // A null id makes the form dialog call `addProfile` rather than `updateProfile`.
        TextButton(onClick = {
            formError = null
            form = ProfileForm(id = null, name = "", isKids = false)
        }) { Text("+ ${texts.profileAdd}") }
        message?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // `remember(f)` keeps edits across recompositions of the same form but resets the fields when
    // `form` changes to a different value.
    form?.let { f ->
        var name by remember(f) { mutableStateOf(f.name) }
        var kids by remember(f) { mutableStateOf(f.isKids) }
        AlertDialog(
            onDismissRequest = { form = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // `addProfile` gets no PIN argument. Edits first send `pin = null`,
                        // following the same escalation pattern as `execute`.
                        val result = if (f.id == null) {
                            graph.profiles.addProfile(name, kids)
                        } else {
                            graph.profiles.updateProfile(f.id, name, kids, pin = null)
                        }
                        // Any result other than `Done` or `PinRequired` keeps the form open and
                        // shows the copy in `formError` inside it.
                        when (result) {
                            ProfileResult.Done -> {
                                form = null
                                formError = null
                            }
                            // The retry closure reads `name` and `kids` through their state
                            // holders, so it submits the last typed values even after the form has
                            // left composition.
                            ProfileResult.PinRequired -> {
                                // PIN needed: close the form and prompt for it.
                                form = null
                                pinAction = { pin ->
                                    val r = graph.profiles.updateProfile(
                                        f.id!!,
                                        name,
                                        kids,
                                        pin = pin,
                                    )
                                    if (r == ProfileResult.Done) {
                                        form = null
                                        formError = null
                                    }
                                    r
                                }
                            }
                            else -> formError = texts.describe(result)
                        }
                    }
                }) { Text(texts.confirm) }
            },
            dismissButton = { TextButton(onClick = { form = null }) { Text(texts.cancel) } },
            title = {
                Text(if (f.id == null) texts.profileAdd else texts.profileRename)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The cap counts UTF-16 characters, so a longer paste is cut to its first 32.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(32) },
                        label = { Text(texts.profileName) },
                        singleLine = true,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The flag is only sent when the form is confirmed; dismissing drops it.
                        Checkbox(checked = kids, onCheckedChange = { kids = it })
                        Text(texts.profileKids)
                    }
                    // Shown inside the form, separate from the section-level `message`.
                    formError?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }

    // Confirming clears `deleteTarget` first, so the dialog closes whether the removal succeeds,
    // fails into `message`, or escalates to the PIN prompt.
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget = null
                    execute({ graph.profiles.removeProfile(target.id, pin = it) })
                }) { Text(texts.profileDelete) }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text(texts.cancel) } },
            title = { Text("${texts.profileDelete}: ${target.name}") },
            text = { Text(texts.profileDeleteConfirm) },
        )
    }

    // `PinRequired` goes here for switching, deleting and editing alike; `action` already carries
    // any follow-up, such as `onDone`.
    pinAction?.let { action ->
        PinPromptDialog(
            texts = texts,
            title = texts.profilePinNeeded,
            onDismiss = { pinAction = null },
            onSubmit = { pin ->
                when (val r = action(pin)) {
                    // Returning null tells the prompt not to show an error. Any other result,
                    // including another `PinRequired`, becomes copy inside the prompt and keeps it
                    // open for another try.
                    ProfileResult.Done -> {
                        pinAction = null
                        message = null
                        null
                    }
                    else -> texts.describe(r)
                }
            },
        )
    }
}
