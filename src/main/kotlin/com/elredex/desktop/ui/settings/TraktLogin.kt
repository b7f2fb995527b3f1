/*
 * Renders the Trakt device-code sign-in and sign-out controls for the settings screen. Pressing
 * connect launches a coroutine in the environment scope that collects the login flow into a
 * remembered state. That state decides what is shown: the verification URL, the user code and
 * helper buttons while waiting for the user, an error line on failure, and nothing otherwise. A
 * second remembered slot holds the running job, so a new attempt, the cancel button and leaving
 * the composition all stop the previous collection. When connected is true, only the disconnect
 * button appears.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.elredex.core.data.trakt.TraktLoginState
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.ui.stMsgTraktConnected
import com.elredex.desktop.ui.stTraktConnect
import com.elredex.desktop.ui.stTraktCopyCode
import com.elredex.desktop.ui.stTraktDisconnect
import com.elredex.desktop.ui.stTraktOpenBrowser
import com.elredex.desktop.ui.stTraktOpenUrl

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Trakt device‑flow link/disconnect region. */
@Composable
fun TraktLogin(e: SettingsEnv, configured: Boolean, connected: Boolean) {
    val t = e.texts
    // Per-composition login progress starts Idle and is written only by the collector and the
    // cancel button.
    val login = remember { mutableStateOf<TraktLoginState>(TraktLoginState.Idle) }
    // Holds the active login collection so it can be cancelled, and is null when no attempt is
    // running or after a cancel.
    val job = remember { mutableStateOf<Job?>(null) }
    // Cancels a login that is still running when this region leaves the composition, so the
    // collector stops writing into state that is no longer shown.
    DisposableEffect(Unit) { onDispose { job.value?.cancel() } }

    Column(
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
        horizontalAlignment = Alignment.Start,
    ) {
        // Device‑code display while the user authorizes in a browser.
        when (val s = login.value) {
            is TraktLoginState.AwaitingUser -> {
                Text(text = t.stTraktOpenUrl(s.verificationUrl), style = MaterialTheme.typography.bodyMedium)
                Text(
                    text = s.userCode,
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                    // runCatching swallows any failure from the platform browser call, such as an
                    // unsupported desktop, so the click then does nothing.
                    GlassButton(
                        onClick = { runCatching { Desktop.getDesktop().browse(URI(s.verificationUrl)) } },
                        content = { Text(t.stTraktOpenBrowser) },
                    )
                    GlassButton(
                        onClick = {
                            runCatching {
                                // Clipboard failures are swallowed the same way, and the null
                                // owner means nothing is told when the clipboard contents are
                                // later replaced.
                                val clip = Toolkit.getDefaultToolkit().systemClipboard
                                clip.setContents(StringSelection(s.userCode), null)
                            }
                        },
                        style = GlassButtonStyle.Secondary,
                        content = { Text(t.stTraktCopyCode) },
                    )
                    // Stops the collector before resetting to Idle, so later emissions from that
                    // attempt no longer overwrite the reset, and the connect button shows again.
                    GlassButton(
                        onClick = {
                            job.value?.cancel()
                            job.value = null
                            login.value = TraktLoginState.Idle
                        },
                        style = GlassButtonStyle.Ghost,
                        content = { Text(t.cancel) },
                    )
                }
            }
            is TraktLoginState.Failed ->
                Text(
                    text = s.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            else -> Unit
        }

        // Disconnect runs in the shared scope without being stored in job, so leaving this region
        // does not cancel it.
        if (connected) {
            GlassButton(
                onClick = { e.scope.launch { e.graph.trakt.disconnect() } },
                modifier = Modifier,
                style = GlassButtonStyle.Secondary,
                content = { Text(t.stTraktDisconnect) },
            )
        } else if (login.value !is TraktLoginState.AwaitingUser) {
            // This button is hidden while waiting for the user, so only one device code is shown
            // at a time. Its click cancels any earlier job first, and it stays disabled until
            // configured is true.
            GlassButton(
                onClick = {
                    job.value?.cancel()
                    job.value =
                        e.scope.launch {
                            e.graph.trakt.login().collect {
                                login.value = it
                                // Connected is not kept as local state: after posting the success
                                // message, the state drops back to Idle and the connected
                                // parameter decides which button shows.
                                if (it is TraktLoginState.Connected) {
                                    e.message(t.stMsgTraktConnected)
                                    login.value = TraktLoginState.Idle
                                }
                            }
                        }
                },
                content = { Text(t.stTraktConnect) },
                enabled = configured,
            )
        }
    }
}
