/*
 * Builds a sample folder with a manifest and checks CodecMatrixTest.run. It checks the return code
 * and the pass, fail or skipped status written for each sample into a JSON file.
 */
package com.elredex.desktop

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CodecMatrixTestTest {
    @TempDir lateinit var dir: File

    /** A playable sample passes, an unreadable one fails, a listed but absent one is skipped; all land in the JSON. */
    @Test
    fun `the codec matrix judges each manifest sample`() {
        val rate = 8000
        // A 44-byte WAV header for 16-bit mono PCM at 8000 Hz comes first. Data size is 8000 × 2 =
        // 16000 bytes, RIFF size is 36 + 16000, byte rate is 16000 and block align is 2.
        val pcm = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.put("RIFF".toByteArray()).putInt(36 + rate * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(rate * 2)
        // One second of a sine with amplitude 8000, stepping 0.3 radians per sample, so the file
        // holds a real tone.
        repeat(rate) { pcm.putShort((8000 * sin(it * 0.3)).toInt().toShort()) }
        File(dir, "tone.wav").writeBytes(pcm.array())
        File(dir, "broken.mp4").writeText("not a video")
        File(dir, "manifest.tsv").writeText(
            "# id\tcategory\tcodec\tcontainer\tfile\n" +
                "a1\taudio\tpcm\twav\ttone.wav\n" +
                "b1\tvideo\th264\tmp4\tbroken.mp4\n" +
                "m1\tvideo\tav1\tmp4\tabsent.mp4\tno encoder\n",
        )
        // The out folder does not exist beforehand, so run has to create it.
        val out = File(dir, "out/matrix.json")

        assertEquals(0, CodecMatrixTest.run(dir, out))
        // Each id is paired with the next status after it. The dot does not cross line breaks, so
        // an entry's id and status must share one line of the JSON.
        val statuses = Regex("\"id\":\"(\\w+)\".*?\"status\":\"(\\w+)\"").findAll(out.readText())
            .associate { it.groupValues[1] to it.groupValues[2] }
        assertEquals(mapOf("a1" to "pass", "b1" to "fail", "m1" to "skipped"), statuses)
        // A folder that does not exist gives return code 2.
        assertEquals(2, CodecMatrixTest.run(File(dir, "none"), out))
    }
}
