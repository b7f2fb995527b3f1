/*
 * Shows a cast button whose style reflects whether a device is connected, and a device picker
 * dialog behind it. Opening the picker starts discovery and raises a shared player-dialog counter;
 * closing it stops discovery and lowers the counter again. The dialog lists playback controls for
 * a connected device, the discovered devices, any error and a hint. Everything is read from the
 * cast state flow, so the button and dialog redraw as discovery or playback changes.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassDialog
import com.elredex.core.designsystem.component.GlassIconButton
import com.elredex.core.designsystem.focus.c0reFocusIndication
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.app.DesktopCast

/**
 * Cast button that opens a device picker; choosing a device casts the given [request].
 */
@Composable
fun CastButton(cast: DesktopCast, request: PlaybackRequest, texts: Texts, onCastStarted: () -> Unit) {
    // Every way of closing the picker (dismiss, the close button, choosing a device) sets this to
    // false, which removes the effect below and runs its onDispose.
    var open by remember { mutableStateOf(false) }
    // Collecting the flow as state makes each new cast state recompose both the button and the
    // open dialog.
    val state by cast.state.collectAsState()

    // Uses the Primary style while a device is connected and Secondary otherwise.
    GlassButton(
        onClick = { open = true },
        style = if (state.connected != null) GlassButtonStyle.Primary else GlassButtonStyle.Secondary,
        icon = C0reIcons.cast,
    ) {
        Text(texts.castButton)
    }

    if (open) {
        // If no counter is provided here, the increment and decrement below are skipped.
        val playerDialogs = LocalPlayerDialogs.current
        // Discovery runs only while the picker is shown; the player's native video steps aside meanwhile.
        DisposableEffect(Unit) {
            cast.startDiscovery()
            playerDialogs?.let { it.intValue++ }
            // onDispose pairs with the start above: it stops discovery and lowers the counter when
            // the picker closes or leaves composition. Keying on Unit means this runs once per
            // opening.
            onDispose { cast.stopDiscovery(); playerDialogs?.let { it.intValue-- } }
        }
        // The rescan action calls startDiscovery again while discovery is already running, without
        // stopping it first.
        GlassDialog(
            onDismiss = { open = false },
            title = texts.castTitle,
            trailingAction = {
                GlassButton(onClick = { cast.startDiscovery() }, icon = C0reIcons.refresh) {
                    Text(texts.castRescan)
                }
            },
            dismissButton = {
                GlassButton(onClick = { open = false }, style = GlassButtonStyle.Ghost) {
                    Text(texts.close)
                }
            },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s), horizontalAlignment = Alignment.Start) {
                // The play/pause, volume and stop controls appear only while a device is
                // connected.
                state.connected?.let { dev ->
                    Text(
                        "${texts.castConnectedTo}: ${dev.name}",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs), verticalAlignment = Alignment.Top) {
                        GlassIconButton(
                            icon = if (state.playing) C0reIcons.pause else C0reIcons.play,
                            contentDescription = null,
                            onClick = {
                                if (state.playing) cast.pause() else cast.resume()
                            },
                        )
                        // Volume moves in steps of 0.1 from the current state value: 0.5 becomes
                        // 0.4 here, and 0.6 with the plus button. Any bounding of the result is
                        // left to setVolume.
                        GlassButton(onClick = { cast.setVolume(state.volume - 0.1f) }, style = GlassButtonStyle.Secondary) { Text("−") }
                        GlassButton(onClick = { cast.setVolume(state.volume + 0.1f) }, style = GlassButtonStyle.Secondary) { Text("+") }
                        GlassButton(onClick = { cast.stop() }, style = GlassButtonStyle.Ghost) { Text(texts.castStop) }
                    }
                }
                // With no devices found, the text reads "searching" while a scan runs and "no
                // devices" once it has stopped.
                if (state.devices.isEmpty()) {
                    Text(
                        if (state.scanning) texts.castSearching else texts.castNoDevices,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                state.devices.forEach { d ->
                    Text(
                        d.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier
                            .fillMaxWidth()
                            .c0reFocusIndication(MaterialTheme.shapes.small, 2.dp, 1f)
                            .clickable {
                                // Casting starts with the device id, the request and the callback,
                                // and the picker closes right away. It does not wait for
                                // onCastStarted.
                                cast.play(d.id, request, onCastStarted)
                                open = false
                            }
                            .padding(vertical = C0reTheme.spacing.s),
                    )
                }
                state.error?.let { code ->
                    // Known relay error codes get a readable message; anything else is shown as is.
                    val message = when (code) {
                        "relay:no-lan" -> texts.castRelayNoLan
                        "relay:firewall" -> texts.castRelayFirewall
                        else -> code
                    }
                    // For example, "relay:firewall" shows the failed label followed by the
                    // firewall message, while an unknown code such as "x" appears as "failed: x".
                    Text("${texts.castFailed}: $message", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                // The reachability hint is always shown at the end, whatever the state.
                Text(texts.castReachableHint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
