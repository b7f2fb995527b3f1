/*
 * Provides shared building blocks for settings screens on top of the design system's glass
 * components, plus a glyph for each settings section. Each composable keeps no settings state of
 * its own: it shows the value it is given and reports edits through a callback, so the caller must
 * store the new value and pass it back in. LanguageRow alone holds a local text buffer, and that
 * buffer resets whenever the caller's value changes.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassSection
import com.elredex.core.designsystem.component.GlassSectionDivider
import com.elredex.core.designsystem.component.GlassStepper
import com.elredex.core.designsystem.component.GlassRadioRow
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme

/** Per-section glyph for the category list. `CATEGORIES` reuses the live-tv glyph. */
val SectionIcons: Map<SettingsSection, ImageVector> = mapOf(
    SettingsSection.SOURCES to C0reIcons.add,
    SettingsSection.CATEGORIES to C0reIcons.liveTv,
    SettingsSection.EPG_SYNC to C0reIcons.epg,
    SettingsSection.APPEARANCE to C0reIcons.settings,
    SettingsSection.PLAYBACK to C0reIcons.play,
    SettingsSection.SUBTITLES to C0reIcons.subtitles,
    SettingsSection.ADVANCED to C0reIcons.speed,
    SettingsSection.PARENTAL to C0reIcons.lock,
    SettingsSection.PROFILES to C0reIcons.profile,
    SettingsSection.SERVICES to C0reIcons.cast,
    SettingsSection.STORAGE to C0reIcons.download,
    SettingsSection.UPDATES to C0reIcons.refresh,
    SettingsSection.ABOUT to C0reIcons.info,
)

/** Shared trailing-control width so stepper controls line up across rows. */
private val STEPPER_WIDTH: Dp = 240.dp

/**
 * A titled (and optionally footnoted) card of rows with hairline dividers, built on
 * [GlassSection].
 */
@Composable
fun SettingsGroup(
    title: String? = null,
    footnote: String? = null,
    rows: List<@Composable () -> Unit>,
) {
    GlassSection(title = title, footnote = footnote) {
        // Dividers go only between rows, never before the first one. An empty list renders a bare
        // section, and a single row gets no divider.
        rows.forEachIndexed { index, row ->
            if (index > 0) GlassSectionDivider()
            row()
        }
    }
}

/** A label plus a numeric stepper (built on [GlassStepper]). */
@Composable
fun StepperRow(
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    label: String,
    steps: Int,
    onChange: (Float) -> Unit,
) {
    // The range is split into steps + 1 equal increments.
    val step = (range.endInclusive - range.start) / (steps + 1)
    // The step uses steps + 1 increments. For example, a range of 0..10 with steps = 4 gives a
    // step of 10 / 5 = 2.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.m),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.m),
    ) {
        // The weight makes the title take all the leftover width, so the fixed-width stepper
        // always sits at the row's trailing edge.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The half-step slack keeps a button enabled while a full step, give or take half a step,
        // still fits inside the range. For example, with range 0..10 and step 2, a value of 1 can
        // still decrease because -1 >= -1, and coerceIn then clamps the result to 0. A value of 0
        // cannot decrease, because -2 < -1.
        val canDecrease = value - step >= range.start - step / 2
        val canIncrease = value + step <= range.endInclusive + step / 2
        // Both callbacks clamp with coerceIn, so a step from an off-grid value lands on the range
        // bound rather than past it.
        GlassStepper(
            label = label,
            onDecrement = { onChange((value - step).coerceIn(range)) },
            onIncrement = { onChange((value + step).coerceIn(range)) },
            modifier = Modifier.width(STEPPER_WIDTH),
            canDecrement = canDecrease,
            canIncrement = canIncrease,
        )
    }
}

/** A labelled single-select via stacked [GlassRadioRow]s. */
@Composable
fun <T> ChoiceRow(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
) {
    // The selectableGroup modifier marks the radio rows as one single-select group for
    // accessibility semantics.
    Column(modifier = Modifier.selectableGroup()) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.m),
            style = MaterialTheme.typography.bodyLarge,
        )
        // An option shows as selected when its value equals the given selection. If no option
        // matches, none is checked. If several options hold equal values, all of them show as
        // checked.
        options.forEach { (value, optionLabel) ->
            GlassRadioRow(
                label = optionLabel,
                selected = value == selected,
                onClick = { onSelect(value) },
            )
        }
    }
}

/**
 * A labelled free-text language tag field (letters only, at most three, lowercased).
 * An empty field is reported as null.
 */
@Composable
fun LanguageRow(label: String, value: String?, onChange: (String?) -> Unit) {
    // Keying remember on value discards any local edit whenever the caller supplies a different
    // value.
    var text by remember(value) { mutableStateOf(value ?: "") }
    // Non-letters are dropped before the three-character cut, so "EN-us" becomes "ENus", then
    // "ENu", then "enu". Clearing the field, or typing only non-letters, reports null.
    GlassTextField(
        value = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.m),
        onValueChange = {
            text = it.filter(Char::isLetter).take(3).lowercase()
            onChange(text.ifEmpty { null })
        },
        label = label,
    )
}

/** A dim explanatory line under a section title. */
@Composable
fun InfoText(text: String) {
    // This line uses the smaller xs vertical padding instead of the m padding the rows use, so it
    // sits close to the content around it.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = C0reTheme.spacing.l, vertical = C0reTheme.spacing.xs),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * A padded glass card for content sections that aren't simple label/toggle rows:
 * a `GlassSection` wrapping a padded `Column`.
 */
@Composable
fun SettingsCard(content: @Composable () -> Unit) {
    GlassSection {
        // The content runs inside a Column, so everything it emits stacks vertically with l
        // padding on every side.
        Column(modifier = Modifier.fillMaxWidth().padding(C0reTheme.spacing.l)) { content() }
    }
}
