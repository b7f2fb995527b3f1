/*
 * Renders the category settings page: one group for the hide-locked toggle, an optional unlock
 * row, and a list per content kind whose rows rename, move, hide and lock categories through
 * e.graph.live. CategoriesPage keeps the page-level state (whether a PIN exists, the shared unlock
 * flag, and any unlock or lock request waiting on a PIN) and hands every list a single requestLock
 * callback. That callback either refuses, parks the request behind PinGate, or writes the lock at
 * once. PinGate checks the PIN through parentalControl and only calls its onUnlocked callback on a
 * true result. Reordering sends the complete id order built by moveCategory.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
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

import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.Category
import com.elredex.core.model.ContentKind
import com.elredex.desktop.ui.confirm
import com.elredex.desktop.ui.noCategories
import com.elredex.desktop.ui.pinCurrent
import com.elredex.desktop.ui.pinIncorrect
import com.elredex.desktop.ui.settingsError
import com.elredex.desktop.ui.stCategoryName
import com.elredex.desktop.ui.stHide
import com.elredex.desktop.ui.stHideLockedCategories
import com.elredex.desktop.ui.stLock
import com.elredex.desktop.ui.stLockedHiddenHint
import com.elredex.desktop.ui.stManageCategoriesSummary
import com.elredex.desktop.ui.stPinNeededForLock
import com.elredex.desktop.ui.stPinPrompt
import com.elredex.desktop.ui.stRelockCategories
import com.elredex.desktop.ui.stRename
import com.elredex.desktop.ui.stUnlockCategories

import kotlinx.coroutines.launch

/**
 * Categories manager for live, movie and series categories: rename, reorder, hide and
 * PIN-gated lock.
 */
@Composable
fun CategoriesPage(e: SettingsEnv) {
    val t = e.texts
    // Until the PIN flow emits, this reads false, so a lock request made in that moment only shows
    // the PIN-needed message.
    val pinSet by e.graph.parentalControl.isPinSet().collectAsState(initial = false)
    // The flag lives on e.graph rather than in this page, so unlocking or relocking here also
    // changes what any other reader of that flag sees.
    val unlocked by e.graph.lockedCategoriesUnlocked.collectAsState()
    var unlockRequest by remember { mutableStateOf(false) }
    // Holds the category and the lock state asked for while a PIN prompt is pending; null means no
    // lock change is waiting.
    var pendingLock by remember { mutableStateOf<Pair<Category, Boolean>?>(null) }

    SettingsGroup(
        footnote = t.stManageCategoriesSummary,
        rows = listOf<@Composable () -> Unit>({
            GlassToggleRow(
                title = t.stHideLockedCategories,
                checked = e.prefs.hideLockedCategories,
                onCheckedChange = { v ->
                    e.updatePrefs { prefs -> prefs.copy(hideLockedCategories = v) }
                },
            )
        }),
    )
    // The unlock/relock row only matters when locked categories are hidden and a PIN exists to
    // unlock them with.
    if (e.prefs.hideLockedCategories && pinSet) {
        SettingsGroup(
            footnote = t.stLockedHiddenHint,
            rows = listOf<@Composable () -> Unit>({
                GlassNavRow(
                    title = if (unlocked) t.stRelockCategories else t.stUnlockCategories,
                    icon = C0reIcons.lock,
                    onClick = {
                        if (unlocked) e.graph.lockedCategoriesUnlocked.value = false
                        else unlockRequest = true
                    },
                )
            }),
        )
    }
    // Changing a category's lock needs a PIN; while locked content is still gated, the
    // change waits behind a PIN prompt.
    val requestLock: (Category, Boolean) -> Unit = { category, locked ->
        when {
            // Without a PIN, neither locking nor unlocking is allowed, so the request ends here
            // with a message.
            !pinSet -> e.message(t.stPinNeededForLock)
            // The change is parked rather than dropped; the PinGate shown further down applies it
            // after a correct PIN.
            !unlocked -> pendingLock = category to locked
            else -> e.scope.launch { e.graph.live.setCategoryLocked(category.id, locked) }
        }
    }
    // All three lists share one requestLock, so the PIN rules above apply the same way to live,
    // movie and series categories.
    CategoryKind(e, t.navLive, ContentKind.LIVE, requestLock)
    CategoryKind(e, t.navMovies, ContentKind.MOVIE, requestLock)
    CategoryKind(e, t.navSeries, ContentKind.SERIES, requestLock)

    // PinGate is composed only while a request exists, so its remembered PIN text and error are
    // dropped on dismiss and start empty next time.
    if (unlockRequest) {
        PinGate(
            e,
            onDismiss = { unlockRequest = false },
            onUnlocked = {
                e.graph.lockedCategoriesUnlocked.value = true
                unlockRequest = false
            },
        )
    }
    // On a correct PIN, the session is unlocked before the parked lock change is written, so later
    // lock changes skip the prompt.
    pendingLock?.let { (category, locked) ->
        PinGate(
            e,
            onDismiss = { pendingLock = null },
            onUnlocked = {
                e.graph.lockedCategoriesUnlocked.value = true
                pendingLock = null
                e.scope.launch { e.graph.live.setCategoryLocked(category.id, locked) }
            },
        )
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
    // All categories regardless of the UI hidden toggle — this screen is the
    // hide/lock/order manager, so it must still show categories just hidden.
    val categories by remember(kind) { e.graph.live.categories(kind, includeHidden = true) }
        .collectAsState(initial = emptyList())
    // Keyed by kind like the flow above, so a rename dialog open for one kind doesn't carry over
    // if the same call site is given another kind.
    var renaming by remember(kind) { mutableStateOf<Category?>(null) }
    SettingsGroup(
        title = title,
        rows = if (categories.isEmpty()) {
            listOf<@Composable () -> Unit>({ InfoText(t.noCategories) })
        } else {
            // The row's index drives the arrow buttons: the first row can't move up and the last
            // can't move down.
            categories.mapIndexed<Category, @Composable () -> Unit> { index, category ->
                {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.xs),
                        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(category.displayName, style = MaterialTheme.typography.bodyLarge)
                            // When a custom name is set, displayName shows it and the server name
                            // appears beneath it, so the user can still tell which category it is.
                            if (category.customName != null) {
                                Text(
                                    category.name,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        TextButton(onClick = { renaming = category }) { Text(t.stRename) }
                        // The click uses the list from this composition; moveCategory sends a full
                        // order built from it.
                        TextButton(
                            onClick = { moveCategory(e, categories, index, -1) },
                            enabled = index > 0,
                        ) { Icon(C0reIcons.arrowUp, null) }
                        TextButton(
                            onClick = { moveCategory(e, categories, index, +1) },
                            enabled = index < categories.lastIndex,
                        ) { Icon(C0reIcons.arrowDown, null) }
                        // Hiding takes effect at once with no PIN, unlike locking.
                        Checkbox(
                            checked = category.isHidden,
                            onCheckedChange = { value ->
                                e.scope.launch { e.graph.live.setCategoryHidden(category.id, value) }
                            },
                        )
                        Text(
                            t.stHide,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The box shows category.isLocked from the flow, so it changes only once
                        // the stored value does; a refused or still-pending request leaves it
                        // unchanged.
                        Checkbox(
                            checked = category.isLocked,
                            onCheckedChange = { value -> requestLock(category, value) },
                        )
                        Text(
                            t.stLock,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
    // The text field starts from displayName and is keyed by category id. For example, with server
    // name "Sports" and custom name "My Sports", typing "Sports" and confirming sends null.
    renaming?.let { category ->
        var name by remember(category.id) { mutableStateOf(category.displayName) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(t.stRename) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(t.stCategoryName) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // A name equal to the server-reported one clears the custom name.
                        val customName = name.takeIf { it != category.name }
                        e.scope.launch { e.graph.live.renameCategory(category.id, customName) }
                        renaming = null
                    },
                ) { Text(t.confirm) }
            },
            dismissButton = {
                TextButton(onClick = { renaming = null }) { Text(t.cancel) }
            },
        )
    }
}

/**
 * Moves one category by delta places and writes the whole resulting id order, not just the two ids
 * swapped.
 */
private fun moveCategory(e: SettingsEnv, categories: List<Category>, index: Int, delta: Int) {
    val target = index + delta
    // A move past either end does nothing, even though the disabled arrow buttons should already
    // stop it.
    if (target !in categories.indices) return
    val order = categories.map { it.id }.toMutableList()
    // Example: ids [a, b, c] with index 2 and delta -1 give target 1; removeAt(2) returns c,
    // leaving [a, b], and add(1, c) gives [a, c, b].
    order.add(target, order.removeAt(index))
    e.scope.launch { e.graph.live.reorderCategories(order) }
}

@Composable
private fun PinGate(
    e: SettingsEnv,
    onDismiss: () -> Unit,
    onUnlocked: () -> Unit,
) {
    val t = e.texts
    // Both values survive recomposition but not removal from composition, so each showing of the
    // dialog starts with an empty PIN and no error.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t.stPinPrompt) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                // Input keeps digits only and stops at eight of them, so pasting "12a3456789"
                // leaves "12345678"; confirm stays disabled below four digits.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                    label = { Text(t.pinCurrent) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // The error stays visible while the user edits the PIN; only a new confirm
                // replaces it or closes the dialog.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = pin.length >= 4,
                onClick = {
                    e.scope.launch {
                        // A false result means a wrong PIN, while a thrown failure shows its
                        // message or the generic settings error; only true calls onUnlocked, and
                        // the caller closes the dialog.
                        runCatching { e.graph.parentalControl.unlockLockedContent(pin) }
                            .onSuccess { ok ->
                                if (ok) onUnlocked()
                                else error = t.pinIncorrect
                            }
                            .onFailure { error = it.message ?: t.settingsError }
                    }
                },
            ) { Text(t.confirm) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(t.cancel) }
        },
    )
}
