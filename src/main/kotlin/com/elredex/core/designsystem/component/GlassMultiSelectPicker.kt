package com.elredex.core.designsystem.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.theme.C0reTheme

/**
 * An ordered multi-select. Collapsed it shows [title] and the chosen labels (or [defaultLabel]
 * when none); a click opens the editor: the chosen entries in order with move up/down/remove,
 * the unchosen presets of [allOptions] to add, a custom entry passed through [sanitize]
 * (null rejects it), reset (empty selection) and done (collapse). At most [maxItems] entries.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GlassMultiSelectPicker(
    allOptions: List<MultiSelectOption>,
    selected: List<String>,
    onSelectionChange: (List<String>) -> Unit,
    title: String,
    defaultLabel: String,
    modifier: Modifier = Modifier,
    maxItems: Int = Int.MAX_VALUE,
    sanitize: (String) -> String? = { it },
    texts: MultiSelectTexts,
) {
    var open by remember { mutableStateOf(false) }
    val labelOf = { value: String -> allOptions.firstOrNull { it.value == value }?.label ?: value }
    val full = selected.size >= maxItems
    Column(modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().clickable { open = !open }
                .padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.m),
        ) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                if (selected.isEmpty()) defaultLabel else selected.joinToString(", ") { labelOf(it) },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (!open) return@Column
        Column(
            Modifier.padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.s),
            verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
        ) {
            Text(texts.ordersHint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            selected.forEachIndexed { index, value ->
                val label = labelOf(value)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), maxLines = 1)
                    IconButton(
                        onClick = { onSelectionChange(selected.toMutableList().apply { add(index - 1, removeAt(index)) }) },
                        enabled = index > 0,
                    ) { Icon(Icons.Filled.ArrowUpward, texts.moveUp(label)) }
                    IconButton(
                        onClick = { onSelectionChange(selected.toMutableList().apply { add(index + 1, removeAt(index)) }) },
                        enabled = index < selected.lastIndex,
                    ) { Icon(Icons.Filled.ArrowDownward, texts.moveDown(label)) }
                    IconButton(onClick = { onSelectionChange(selected - value) }) {
                        Icon(Icons.Filled.Close, texts.remove(label))
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs)) {
                allOptions.filter { it.value !in selected }.forEach { option ->
                    GlassChip(selected = false, onClick = { if (!full) onSelectionChange(selected + option.value) }, label = option.label)
                }
            }
            var custom by remember { mutableStateOf("") }
            val cleaned = sanitize(custom.trim())
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                GlassTextField(custom, { custom = it }, Modifier.weight(1f), label = texts.customLabel)
                GlassButton(
                    onClick = { if (cleaned != null) onSelectionChange(selected + cleaned); custom = "" },
                    style = GlassButtonStyle.Secondary,
                    enabled = !full && !cleaned.isNullOrEmpty() && cleaned !in selected,
                ) { Text(texts.addCustom) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                GlassButton(onClick = { onSelectionChange(emptyList()) }, style = GlassButtonStyle.Ghost) { Text(texts.reset) }
                GlassButton(onClick = { open = false }) { Text(texts.done) }
            }
        }
    }
}
