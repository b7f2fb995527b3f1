/*
 * Shows a frameless, always-on-top mini player window that drives its own mpv-backed player and
 * paints that player's software-rendered frames. MiniPlayerWindow creates the player on the IO
 * dispatcher whenever the request or library changes, keeps it in Compose state and loads the URL.
 * A DisposableEffect keyed on that state closes each player once it is replaced or leaves
 * composition. SoftwareCanvas passes its pixel size to the renderer, redraws on every frame
 * counter change, fits and centres the image, and then calls onFrameDrawn. Player state reaches
 * the control bar through collectAsState.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.elredex.core.designsystem.theme.OnVideoColors
import com.elredex.desktop.mpv.LibMpv
import com.elredex.desktop.mpv.MpvPlayer
import com.elredex.desktop.mpv.PlayerState
import com.elredex.desktop.mpv.SoftwareRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.min

/** Eigener Scope, der einen erzeugten Player auch nach Abbruch des Effekts noch schließt. */
internal val miniCloseScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Software-Paintframe für
    ein [SoftwareRenderer]. Kein eigenes Polling: die Zeichenroutine meldet
    gemalte Frames über [SoftwareRenderer.onFrameDrawn] und meldet
    Größenänderungen an den Renderer. */
@Composable
fun SoftwareCanvas(renderer: SoftwareRenderer, modifier: Modifier = Modifier) {
    // Each layout size change passes the canvas size in pixels to the renderer.
    Canvas(modifier.onSizeChanged { renderer.setSurfaceSize(it.width, it.height) }) {
        // frameNumber lesen, damit jeder neue Frame ein Neuzeichnen auslöst.
        @Suppress("UNUSED_VARIABLE")
        val dp = renderer.frameNumber
        // Until the renderer has an image, nothing is drawn and onFrameDrawn is not called.
        val img = renderer.image ?: return@Canvas
        // The smaller of the two ratios keeps the whole image visible. For an 800x600 canvas and a
        // 1920x1080 image, s = min(0.4167, 0.5556) = 0.4167, which gives w = 800 and h = 450.
        val s = min(size.width / img.width, size.height / img.height)
        val w = (img.width * s).toInt()
        val h = (img.height * s).toInt()
        // The leftover space is split evenly, which forms the black bars. In the example, x = 0
        // and y = (600 - 450) / 2 = 75.
        val x = ((size.width - w) / 2).toInt()
        val y = ((size.height - h) / 2).toInt()
        drawImage(img, dstOffset = IntOffset(x, y), dstSize = IntSize(w, h),
            filterQuality = FilterQuality.Medium)
        // This is signalled only after drawImage, so the renderer learns that this frame has
        // actually been painted.
        renderer.onFrameDrawn()
    }
}

/** Rahmenloser Mini-Player in eigenem [Window] (immer im Vordergrund) mit
    eigenem [MpvPlayer]; das Bild zeichnet [SoftwareCanvas] letterbox-skaliert.
    Die Kopfzeile verschiebt das Fenster, die Steuerleiste bietet Pause,
    Lautstärke, "Groß machen" (onExpand mit aktueller Position in ms) und
    Schließen. Fehler (fehlende lib, Start- oder Wiedergabefehler) werden
    mittig angezeigt. */
@Composable
@Suppress("LongParameterList")
fun MiniPlayerWindow(
    request: PlaybackRequest,
    lib: Result<LibMpv>,
    texts: Texts,
    onClose: () -> Unit,
    onExpand: (resumeMs: Long) -> Unit,
) {
    // This is null when the library failed to load. In that case no player is created and
    // texts.libMissing is shown.
    val mpv = lib.getOrNull()
    // Keying on request and mpv resets player and error to null for a new request. The
    // DisposableEffect below then closes the previous player.
    var player by remember(request, mpv) { mutableStateOf<MpvPlayer?>(null) }
    var startError by remember(request, mpv) { mutableStateOf<String?>(null) }
    LaunchedEffect(request, mpv) {
        val l = mpv ?: return@LaunchedEffect
        // Player auf IO erzeugen; NonCancellable, damit ein erzeugter Player
        // nicht verloren geht, sondern unten geschlossen werden kann.
        val p = try {
            withContext(Dispatchers.IO + NonCancellable) { createPlayer(l) }
        } catch (t: Throwable) {
            // A null exception message falls back to the exception's simple class name.
            startError = t.message ?: t::class.simpleName
            return@LaunchedEffect
        }
        // The effect was cancelled during creation, either because the keys changed or because the
        // window left composition. The player is never published, so it is closed on
        // miniCloseScope, because this coroutine's scope is already cancelled.
        if (!isActive) {
            miniCloseScope.launch { p.close() }
            return@LaunchedEffect
        }
        player = p
        // The same instance is also assigned to MiniPlayerProbe.player.
        MiniPlayerProbe.player = p
        // The start position is converted from milliseconds to seconds, for example 90500 ms
        // becomes 90.5.
        p.load(request.url, request.userAgent, request.referrer, request.startPositionMs / 1000.0)
    }
    // When player changes from A to B or to null, disposal closes A. On the first composition
    // current is null, so there is nothing to close.
    DisposableEffect(player) {
        val current = player
        onDispose { current?.close() }
    }

    // Before a player exists, a remembered default PlayerState flow supplies paused, volume and
    // position, so the controls can already render.
    val s by (player?.state ?: remember { MutableStateFlow(PlayerState()) })
        .collectAsState()
    var hover by remember { mutableStateOf(true) }

    // Balken immer eingeblendet (nicht nur bei Hover).
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(size = DpSize(480.dp, 270.dp)),
        resizable = true,
        title = request.title,
        alwaysOnTop = true,
        undecorated = true,
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            player?.softwareRenderer?.let {
                SoftwareCanvas(it, Modifier.fillMaxSize())
            }
            (if (mpv == null) texts.libMissing else (startError ?: s.error))?.let {
                Text(
                    it, color = MaterialTheme.colorScheme.error,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(8.dp),
                )
            }

            // Kopfzeile als WindowDraggableArea zum Verschieben des rahmenlosen Fensters.
            val onVideoColor = OnVideoColors.content

            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(OnVideoColors.scrim),
            ) {
                // Dragging the title row moves the undecorated window, which has no system title
                // bar.
                WindowDraggableArea {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Text(
                            request.title, color = onVideoColor, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }

            // Steuerleiste
            Row(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(OnVideoColors.scrim),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // While player is null, this button and the volume buttons do nothing.
                TextButton(onClick = { player?.togglePause() }) {
                    Text(if (s.paused) "▶" else "❚❚", color = onVideoColor)
                }
                // Each click asks the player to change the volume by 5 in one direction or the
                // other. The label beside the buttons shows s.volume.
                TextButton(onClick = { player?.changeVolume(-5) }) {
                    Text("🔉", color = onVideoColor)
                }
                TextButton(onClick = { player?.changeVolume(5) }) {
                    Text("🔊", color = onVideoColor)
                }
                Text(
                    "${s.volume} %", color = onVideoColor,
                    style = MaterialTheme.typography.labelMedium,
                )
                // A weighted spacer pushes the expand and close buttons to the right edge.
                Box(Modifier.weight(1f))
                // The position in seconds is converted to milliseconds and truncated, so 12.3456 s
                // becomes 12345 ms.
                TextButton(onClick = { onExpand((s.positionSec * 1000).toLong()) }) {
                    Text(texts.expand, color = onVideoColor)
                }
                // This calls the same onClose callback as the window's own close request.
                TextButton(onClick = onClose) {
                    Text("✕", color = onVideoColor)
                }
            }
        }
    }
}
