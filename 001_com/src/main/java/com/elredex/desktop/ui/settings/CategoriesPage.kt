/*
 * Builds the settings screen where categories of the live, movie and series kinds are renamed,
 * reordered, hidden or locked. CategoriesPage owns the PIN state: it watches whether a parental
 * PIN exists, remembers whether the PIN was verified here, and holds at most one pending lock
 * change while PinGate asks for the PIN. Each CategoryKind section collects its own category list
 * and sends lock checkbox changes up through requestLock, while hide, rename and reorder launch
 * their store calls on e.scope directly. PinGate only reports success through onUnlocked, and the
 * caller then applies the pending change and marks the PIN as verified.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Category
import com.elredex.core.model.ContentKind
import com.elredex.desktop.ui.confirm
import com.elredex.desktop.ui.noCategories
import com.elredex.desktop.ui.pinCurrent
import com.elredex.desktop.ui.stCategoryName
import com.elredex.desktop.ui.stHide
import com.elredex.desktop.ui.stHideLockedCategories
import com.elredex.desktop.ui.stLock
import com.elredex.desktop.ui.stManageCategoriesSummary
import com.elredex.desktop.ui.stPinIncorrect
import com.elredex.desktop.ui.stPinNeededForLock
import com.elredex.desktop.ui.stPinPrompt
import com.elredex.desktop.ui.stRename
import kotlinx.coroutines.launch

/**
 * Per-kind category curation: rename, reorder, hide, and lock. Changing a
 * category's lock needs a parental PIN: without one set, the user is told to
 * set one first; once the PIN has been entered on this page, further lock
 * changes apply directly.
 */
@Composable
fun CategoriesPage(e: SettingsEnv) {
    val t = e.texts
    // Starts as false until the flow emits, so a lock request made before the first emission gets
    // the "PIN needed" message even when a PIN exists.
    val pinSet by e.graph.parentalControl.isPinSet().collectAsState(initial = false)
    // Held only by remember, so leaving this page drops the verification and the next lock change
    // asks for the PIN again.
    var pinVerified by remember { mutableStateOf(false) }
    // A non-null value shows PinGate below; a second request made while the dialog is open
    // replaces the first.
    var pendingLock by remember { mutableStateOf<Pair<Category, Boolean>?>(null) }

    // Has three outcomes: no PIN shows a message and changes nothing, a verified PIN applies the
    // change at once, otherwise the change waits in pendingLock for PinGate.
    fun requestLock(category: Category, locked: Boolean) {
        if (!pinSet) {
            e.message(t.stPinNeededForLock); return
        }
        if (pinVerified) {
            e.scope.launch { applyLockChange(e, category, locked) }
        } else {
            pendingLock = category to locked
        }
    }

    SettingsGroup(
        summary = t.stManageCategoriesSummary,
        items = listOf<@Composable () -> Unit>({
            GlassToggleRow(
                title = t.stHideLockedCategories,
                checked = e.prefs.hideLockedCategories,
                onCheckedChange = { e.updatePrefs { p -> p.copy(hideLockedCategories = it) } },
            )
        }),
    )
    // All three sections share this one requestLock, so a single PIN entry unlocks lock changes
    // for every kind.
    CategoryKind(e, t.navLive, ContentKind.LIVE, ::requestLock)
    CategoryKind(e, t.navMovies, ContentKind.MOVIE, ::requestLock)
    CategoryKind(e, t.navSeries, ContentKind.SERIES, ::requestLock)

    // The category and target state come from the destructured pair, so clearing pendingLock
    // before launching does not lose them.
    pendingLock?.let { (category, locked) ->
        PinGate(e, onDismiss = { pendingLock = null }, onUnlocked = {
            pinVerified = true
            pendingLock = null
            e.scope.launch { applyLockChange(e, category, locked) }
        })
    }
}

@Composable
private fun CategoryKind(
    e: SettingsEnv,
    title: String,
    kind: ContentKind,
    requestLock: (Category, Boolean) -> Unit,
) {
    val t = e.texts
    // Keyed by kind so the flow is not recreated on each recomposition; hidden categories are
    // included so they stay listed and can be unhidden.
    val list by remember(kind) {
        e.graph.live.categories(kind, includeHidden = true)
    }.collectAsState(initial = emptyList())
    var renaming by remember(kind) { mutableStateOf<Category?>(null) }

    // Moves the category at [index] by [delta] places and saves the new order.
    fun move(index: Int, delta: Int) {
        // With three categories, moving index 0 by -1 gives -1, which is outside 0..2, so nothing
        // is saved.
        val to = index + delta
        if (to !in list.indices) return
        val ids = list.map { it.id }.toMutableList()
        // For ids [a, b, c], index 0 and delta +1: removeAt(0) leaves [b, c], then add(1, a) gives
        // [b, a, c]; the full id list is sent as the new order.
        ids.add(to, ids.removeAt(index))
        e.scope.launch { e.graph.live.reorderCategories(ids) }
    }

    SettingsGroup(
        title,
        items = if (list.isEmpty()) {
            // An empty list still renders the group, holding just the "no categories" note.
            listOf<@Composable () -> Unit>({ InfoText(t.noCategories) })
        } else {
            list.mapIndexed { index, category ->
                @Composable {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(
                            horizontal = C0reTheme.spacing.l,
                            vertical = C0reTheme.spacing.xs,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(category.displayName, style = MaterialTheme.typography.bodyLarge)
                            // The stored name is shown under the display name only when a custom
                            // name exists.
                            category.customName?.let {
                                Text(
                                    category.name,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        TextButton(onClick = { renaming = category }) { Text(t.stRename) }
                        // These enabled bounds match the range check in move, so the first row
                        // cannot move up and the last cannot move down.
                        TextButton(
                            onClick = { move(index, -1) },
                            enabled = index > 0,
                        ) { androidx.compose.material3.Icon(Icons.Filled.ArrowUpward, contentDescription = null) }
                        TextButton(
                            onClick = { move(index, +1) },
                            enabled = index < list.lastIndex,
                        ) { androidx.compose.material3.Icon(Icons.Filled.ArrowDownward, contentDescription = null) }
                        val hidden = category.isHidden
                        // Hiding needs no PIN and is saved as soon as the box changes.
                        Checkbox(checked = hidden, onCheckedChange = { value ->
                            e.scope.launch { setCategoryHidden(e, category, value) }
                        })
                        Text(t.stHide, style = MaterialTheme.typography.bodySmall)
                        val locked = category.isLocked
                        // The box shows isLocked from the collected list and does not flip by
                        // itself; it changes only once the stored state changes after requestLock.
                        Checkbox(checked = locked, onCheckedChange = { value ->
                            requestLock(category, value)
                        })
                        Text(t.stLock, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )

    renaming?.let { category ->
        var name by remember(category.id) { mutableStateOf(category.displayName) }
        // Confirm passes null when the text equals the stored name: "News" typed over "News" gives
        // null, "My News" gives "My News"; the dialog closes without waiting for the save.
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                TextButton(onClick = {
                    val custom = name.takeIf { it != category.name }
                    e.scope.launch { renameCategory(e, category, custom) }
                    renaming = null
                }) { Text(t.confirm) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(t.cancel) } },
            title = { Text(t.stRename) },
            text = {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text(t.stCategoryName) },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * Confirm is enabled only once at least four digits are entered; verification runs in a coroutine,
 * success calls onUnlocked, and a wrong PIN keeps the dialog open with an error.
 */
@Composable
private fun PinGate(e: SettingsEnv, onDismiss: () -> Unit, onUnlocked: () -> Unit) {
    val t = e.texts
    var pin by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = pin.length >= 4,
                onClick = {
                    e.scope.launch {
                        // onUnlocked is called only after verifyPin returns true, so the caller's
                        // pending change waits on this check.
                        if (e.graph.parentalControl.verifyPin(pin)) {
                            onUnlocked()
                        } else {
                            // The typed PIN is kept, so the user can correct it and try again.
                            failed = t.stPinIncorrect
                        }
                    }
                },
            ) { Text(t.confirm) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t.cancel) } },
        title = { Text(t.stPinPrompt) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                    label = { Text(t.pinCurrent) },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                // Shown in the error color only after a failed attempt.
                failed?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
