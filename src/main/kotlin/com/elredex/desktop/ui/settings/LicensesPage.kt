/*
 * Shows a settings page that lists bundled legal documents as rows, each of which expands in place
 * to show its text in a selectable monospace block. A single state value holds the path of the
 * expanded document, so at most one row is open at a time. A document's text is read from
 * classpath resources only when its row is expanded.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassNavRow
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme

/**
 * Pairs each display title with a path under "/legal/". The list order is the row order, and each
 * path also identifies which row is open, so paths must stay unique.
 */
val LICENSE_DOCUMENTS = listOf(
    "Third-party notices" to "THIRD-PARTY-NOTICES.md",
    "ElreDex (MIT)" to "LICENSE",
    "GPL-2.0-or-later" to "licenses/GPL-2.0-or-later.txt",
    "GPL-3.0" to "licenses/GPL-3.0.txt",
    "LGPL-2.1" to "licenses/LGPL-2.1.txt",
    "LGPL-3.0" to "licenses/LGPL-3.0.txt",
    "Apache-2.0" to "licenses/Apache-2.0.txt",
)

// Reads a bundled document from the "/legal/" resources; null if it isn't packaged.
fun readLegalResource(name: String): String? =
    object {}.javaClass.getResourceAsStream("/legal/$name")
        ?.use { it.readBytes().toString(Charsets.UTF_8) }

@Composable
fun LicensesPage(e: SettingsEnv, onBack: () -> Unit) {
    val t = e.texts
    // Holds the open document's path, or null when every row is collapsed.
    val open = remember { mutableStateOf<String?>(null) }
    GlassButton(onClick = onBack, style = GlassButtonStyle.Ghost, icon = C0reIcons.back) {
        Text(t.licensesBack)
    }
    InfoText(t.licensesNote)
    SettingsGroup(rows = LICENSE_DOCUMENTS.map { (title, path) ->
        {
            Column(Modifier.fillMaxWidth()) {
                GlassNavRow(
                    title = title,
                    onClick = { open.value = if (open.value == path) null else path },
                    icon = C0reIcons.info,
                )
                if (open.value == path) {
                    // Reads the text once while the row stays expanded; collapsing the row drops
                    // it, so reopening reads the resource again.
                    val body = remember(path) { readLegalResource(path) }
                    SelectionContainer {
                        Text(
                            text = body ?: t.licensesMissing,
                            modifier = Modifier.padding(C0reTheme.spacing.l),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    })
}
