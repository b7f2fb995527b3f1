/*
 * Lets the user create a QR code that shares a source configuration, then shows that code for
 * another device to scan. SourceQrDialog first shows an options dialog with a credentials
 * checkbox. Pressing create launches createQrShare in the dialog's coroutine scope; it reads
 * credentials if asked, expands the source and encodes a payload on a background dispatcher. A
 * returned QrShare is kept in state, and the dialog recomposes into a result view that renders the
 * payload through qrImage, plus the formatted one-time code when there is one. Both functions
 * report failure as null, which the dialog shows as error text.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.elredex.core.data.transfer.SourceTransfer
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassButtonStyle
import com.elredex.core.designsystem.component.GlassDialog
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.model.SourceConfig
import com.elredex.desktop.app.AppGraph
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates a source QR and shows it for another device to scan. With credentials the QR carries a
 * one-time code, which is shown alongside it.
 */
@Composable
internal fun SourceQrDialog(
    graph: AppGraph,
    source: SourceConfig,
    texts: Texts,
    onDismiss: () -> Unit,
) {
    // Keyed on source, so the check runs again only when a different source is passed in.
    val plainAllowed = remember(source) { SourceTransfer.isPlainShareAllowed(source) }
    // Starts checked when a plain share isn't allowed, and the checkbox is then disabled, so
    // credentials can't be dropped.
    var includeCredentials by remember { mutableStateOf(!plainAllowed) }
    var working by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Null selects the options view and non-null selects the result view; nothing sets it back to
    // null.
    var share by remember { mutableStateOf<QrShare?>(null) }
    val scope = rememberCoroutineScope()

    // A local copy lets the compiler smart-cast the delegated state to non-null below.
    val created = share
    if (created == null) {
        GlassDialog(
            onDismiss = onDismiss,
            title = texts.qrShare + ": " + source.name,
            confirmButton = {
                GlassButton(
                    onClick = {
                        working = true
                        failed = false
                        scope.launch {
                            // Runs in the composition's scope, so leaving the dialog cancels the
                            // request.
                            val next = createQrShare(graph, source, includeCredentials)
                            working = false
                            // On null the options view stays up with the error text, and working
                            // is already reset, so the user can press create again.
                            if (next == null) failed = true else share = next
                        }
                    },
                    enabled = !working,
                ) { Text(texts.qrCreate) }
            },
            dismissButton = {
                GlassButton(onClick = onDismiss, style = GlassButtonStyle.Ghost) {
                    Text(texts.cancel)
                }
            },
            modifier = Modifier.width(520.dp),
            text = texts.qrIntro,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while a request runs, so the flag passed to createQrShare can't
                    // change under it.
                    Checkbox(
                        checked = includeCredentials,
                        onCheckedChange = { includeCredentials = it },
                        enabled = !working && plainAllowed,
                    )
                    Text(texts.qrIncludeCredentials, modifier = Modifier.weight(1f))
                }
                if (!plainAllowed) {
                    // A plain share isn't allowed for this source, so credentials stay included.
                    Text(
                        texts.qrPlainBlocked,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Cleared at the start of each attempt, so the error only shows for the latest
                // try.
                if (failed) {
                    Text(
                        texts.qrError,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
        // Returning here means the result dialog below is composed only once a share exists.
        return
    }

    // Keyed on the payload, so the QR is rendered once per share rather than on every
    // recomposition.
    val bitmap = remember(created.payload) { qrImage(created.payload) }
    GlassDialog(
        onDismiss = onDismiss,
        title = texts.qrShare + ": " + source.name,
        confirmButton = {
            GlassButton(onClick = onDismiss) { Text(texts.qrDone) }
        },
        modifier = Modifier.width(520.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
        ) {
            if (bitmap != null) {
                // FilterQuality.None keeps module edges sharp when the 512-pixel bitmap is scaled
                // down to 260 dp, and the white background keeps contrast for scanners.
                Image(
                    bitmap = bitmap,
                    contentDescription = texts.qrShare,
                    modifier = Modifier.size(260.dp).background(Color.White),
                    filterQuality = FilterQuality.None,
                )
            } else {
                // Reached when qrImage returned null, for example for a payload too long to fit in
                // a QR code.
                Text(texts.qrError)
            }
            val code = created.code
            // The code exists only for shares with credentials, so the label, code and hint appear
            // only then.
            if (code != null) {
                Text(texts.qrCodeLabel, style = MaterialTheme.typography.labelLarge)
                Text(
                    SourceTransfer.formatCode(code),
                    style = MaterialTheme.typography.headlineMedium,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    texts.qrCodeHint,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Renders [text] into a QR bitmap with a margin of 2 and medium error correction; null on failure. */
fun qrImage(text: String, size: Int = 512): ImageBitmap? = runCatching {
    // The margin is counted in modules. Level M lets a scanner recover from about 15 percent
    // damage.
    val hints = mapOf(
        EncodeHintType.MARGIN to 2,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    )
    // ZXing scales the module grid up to the requested size, so the matrix is normally 512 by 512.
    // It can come out larger when the content needs more modules than that.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until matrix.height) {
        for (x in 0 until matrix.width) {
            // Set modules become opaque black and all others opaque white. Any encoding exception
            // is turned into null by runCatching.
            image.setRGB(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
    }
    image.toComposeImageBitmap()
}.getOrNull()

/**
 * Builds the share that a [SourceQrDialog] shows: credentials are read when requested, the source
 * is expanded, and the payload is encoded on [Dispatchers.Default]. Null on any failure, like the
 * dialog's error state. The one-time [QrShare.code] is generated only when credentials are
 * included and is returned for the UI to show next to the QR.
 */
suspend fun createQrShare(
    graph: AppGraph,
    source: SourceConfig,
    includeCredentials: Boolean,
): QrShare? = runCatching {
    // Credentials are read from secure storage only when they will be embedded.
    val credential = if (includeCredentials) graph.secureStorage.credentials(source.id) else null
    val expanded = graph.sourceSecrets.full(source)
    // A code is generated only alongside credentials, and the same code string is returned in
    // QrShare for display.
    val code = if (includeCredentials) SourceTransfer.newCode() else null
    // Encoding runs on Dispatchers.Default so it stays off the UI thread.
    val payload = withContext(Dispatchers.Default) {
        SourceTransfer.encode(expanded, credential, includeCredentials, code?.toCharArray())
    }
    QrShare(payload, code)
}.getOrNull()
