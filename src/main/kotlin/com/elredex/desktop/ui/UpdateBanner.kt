/*
 * Renders a one-row update notice from two updater flows: it reads the update state and the
 * dismissed flag, and shows the release version with a "later" button and an "update now" button.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elredex.desktop.app.DesktopUpdater
import com.elredex.desktop.app.UpdateState

/**
 * Top strip shown while [DesktopUpdater.state] is `Available` and the banner
 * has not been dismissed ("later" calls [DesktopUpdater.dismissBanner]).
 */
@Composable
fun UpdateBanner(
    updater: DesktopUpdater,
    texts: Texts,
    onOpenSettings: () -> Unit,
) {
    // Both flows are collected, so a change to either one recomposes the banner and can show or
    // hide it.
    val state by updater.state.collectAsState()
    val dismissed by updater.bannerDismissed.collectAsState()
    // Any state other than Available returns early and emits nothing; the cast also gives access
    // to the release shown below.
    val available = state as? UpdateState.Available ?: return
    if (dismissed) return

    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the message take up the leftover width, which keeps both buttons at
            // the end of the row.
            Text("${texts.updAvailable}: ${available.release.version}", modifier = Modifier.weight(1f))
            TextButton(onClick = { updater.dismissBanner() }) { Text(texts.updLater) }
            // This button does not start an update; it only hands control to the caller through
            // onOpenSettings.
            OutlinedButton(onClick = onOpenSettings) { Text(texts.updUpdateNow) }
        }
    }
}
