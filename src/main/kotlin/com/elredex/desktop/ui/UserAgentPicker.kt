/*
 * Shows the user-agent presets in a multi-select picker for one raw string setting. The string is
 * parsed into the current selection, and each selection change is formatted back into a string and
 * passed to onRawChange.
 */
package com.elredex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.component.GlassMultiSelectPicker
import com.elredex.core.designsystem.component.MultiSelectOption
import com.elredex.core.designsystem.component.MultiSelectTexts
import com.elredex.core.model.UserAgentPresets
import com.elredex.core.model.UserAgents

@Composable
fun UserAgentPicker(
    texts: Texts,
    rawValue: String?,
    onRawChange: (String) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
) {
    // Built once per composition; each option uses the preset's user-agent string as its value and
    // its label as display text.
    val options = remember { UserAgentPresets.all.map { MultiSelectOption(it.userAgent, it.label) } }
    // Parsed again on every recomposition, so the shown selection always tracks rawValue.
    val selected = UserAgents.parse(rawValue)
    // The picker allows at most 8 entries. The sanitize reference is remembered so the same
    // function instance is passed on each recomposition.
    GlassMultiSelectPicker(
        allOptions = options,
        selected = selected,
        onSelectionChange = { value -> onRawChange(UserAgents.format(value)) },
        title = title,
        defaultLabel = texts.uaDefault,
        modifier = modifier,
        maxItems = 8,
        sanitize = remember { UserAgents::sanitize },
        texts = MultiSelectTexts(
            reset = texts.uaReset,
            done = texts.uaDone,
            ordersHint = texts.uaOrderHint,
            customLabel = texts.uaCustom,
            addCustom = texts.uaAdd,
            moveUp = { texts.uaMoveUp(it) },
            moveDown = { texts.uaMoveDown(it) },
            remove = { texts.uaRemove(it) },
        ),
    )
}
