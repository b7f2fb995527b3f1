/*
 * Checks that a source whose URL carries a user name and password can only be shared as a sealed
 * QR code. A fresh AppGraph over a temporary directory stores the source, SourcesScreen renders
 * it, the share dialog opens with the plain option blocked, and the sealed code is created. The
 * test then captures the QR image and decodes it with ZXing. The decoded payload must name the
 * source and hold a sealed field but neither credential, and the graph is closed in finally even
 * when an assertion fails.
 */
package com.elredex.desktop.ui

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.elredex.core.data.R
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.desktop.app.AndroidStrings
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.app.DesktopSync
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class SourceQrDialogTest {
    /** A source whose address holds a login: the plain share is refused, the sealed QR and its code show. */
    @Test
    fun sourceWithCredentialsSharesOnlySealed(@TempDir dir: File) {
        val graph = AppGraph(dir)
        val t = Texts(de = false)
        try {
            // Stored before composition, so the list already holds the source when SourcesScreen
            // first loads; the query string carries the credentials that the sealed share must
            // hide.
            runBlocking { graph.sourceSecrets.add(SourceConfig(name = "Box", type = SourceType.M3U, url = "http://127.0.0.1:9/get.php?username=joe&password=pw123secret")) }
            // Filled by the decode loop below and only checked after runComposeUiTest returns.
            var text = ""
            runComposeUiTest {
                setContent { SourcesScreen(graph, DesktopSync(graph.scope, graph.sources, graph.sync), t, AndroidStrings(R.names, "c0re-strings/com.elredex.core.data")) }
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(t.qrShare)).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText(t.qrShare).performClick()
                onNodeWithText(t.qrPlainBlocked).assertExists()
                // onNode needs exactly one toggleable node, and it must be disabled, so the user
                // cannot switch the share to plain.
                onNode(isToggleable()).assertIsNotEnabled()
                onNodeWithText(t.qrCreate).performClick()
                waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(t.qrCodeLabel)).fetchSemanticsNodes().isNotEmpty() }
                // The short code must be two groups of four upper-case letters or digits joined by
                // a hyphen, for example AB12-CD34; the matcher tries each Text entry of every
                // node.
                onNode(SemanticsMatcher("code") { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { Regex("[A-Z0-9]{4}-[A-Z0-9]{4}").matches(it.text) } == true }).assertExists()
                // The dialog may still be fading in: read the code until it decodes.
                waitUntil(timeoutMillis = 5_000) {
                    val px = onNodeWithContentDescription(t.qrShare).captureToImage().toPixelMap()
                    // Each pixel is thresholded at half red into opaque black or white (-1 is
                    // 0xFFFFFFFF), in row-major order: index i maps to x = i % width and y = i /
                    // width.
                    val argb = IntArray(px.width * px.height) { i -> px[i % px.width, i / px.width].let { c -> if (c.red < 0.5f) 0xFF000000.toInt() else -1 } }
                    // A failed decode throws, so runCatching turns it into false and waitUntil
                    // retries; the first success stores the text and ends the wait.
                    runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(px.width, px.height, argb)))).text }.onSuccess { text = it }.isSuccess
                }
            }
            // The decoded text is passed as the message, so a failure shows the payload.
            assertTrue("\"sealed\":" in text && "\"name\":\"Box\"" in text && "pw123secret" !in text && "joe" !in text, text)
        } finally {
            graph.close()
        }
    }
}
