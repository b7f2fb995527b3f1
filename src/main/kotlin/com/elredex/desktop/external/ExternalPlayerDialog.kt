/*
 * Shows a confirmation dialog before a URL opens in an external player, with the player's name in
 * the title. The dialog keeps a "don't ask again" choice in local state and passes it to
 * onConfirm. Cancel and dismissal both call onDismiss. A credentials warning replaces the toggle
 * with an error-coloured notice.
 */
package com.elredex.desktop.external

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassDialog
import com.elredex.core.designsystem.component.GlassToggleRow
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.extCancel
import com.elredex.desktop.ui.extConsentCredentials
import com.elredex.desktop.ui.extConsentDontAsk
import com.elredex.desktop.ui.extConsentOpen
import com.elredex.desktop.ui.extConsentText
import com.elredex.desktop.ui.extConsentTitle

/** Confirm before launching the player, with a "don't ask again" toggle. */
@Composable
fun ExternalPlayerConsentDialog(
    texts: Texts,
    player: ExternalPlayer,
    url: String,
    credentialsWarning: Boolean,
    onConfirm: (dontAsk: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The flag starts false and is kept across recompositions by remember. It resets only when the
    // dialog leaves composition.
    var dontAsk by remember { mutableStateOf(false) }
    // The confirm button masks the flag with !credentialsWarning, so onConfirm receives false
    // whenever the warning is shown. This holds even if the flag was set before the warning
    // appeared.
    GlassDialog(
        title = texts.extConsentTitle(player.name),
        text = texts.extConsentText,
        onDismiss = onDismiss,
        confirmButton = {
            GlassButton(onClick = { onConfirm(dontAsk && !credentialsWarning) }) {
                Text(texts.extConsentOpen)
            }
        },
        dismissButton = {
            GlassButton(onClick = onDismiss, style = GlassButtonStyle.Ghost) { Text(texts.extCancel) }
        },
    ) {
        if (credentialsWarning) {
            // Credentialed links never get the "don't ask again" option.
            Text(
                texts.extConsentCredentials,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            // Each toggle change writes dontAsk, which recomposes the row with the new checked
            // value.
            GlassToggleRow(
                title = texts.extConsentDontAsk,
                checked = dontAsk,
                onCheckedChange = { dontAsk = it },
            )
        }
    }
}
