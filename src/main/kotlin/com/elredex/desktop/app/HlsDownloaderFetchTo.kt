package com.elredex.desktop.app

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Lädt eine Ressource in eine Datei; bei Verschlüsselung mit AES.
 */
internal suspend fun HlsDownloader.fetchTo(
    length: Long?, offset: Long?, url: String, keyBytes: ByteArray?, iv: ByteArray?, dest: File
) {
    // HTTP-Range aus offset/length, nur wenn length gesetzt ist
    val byteRange = length?.let { val start = offset ?: 0L; "bytes=$start-${start + it - 1}" }
    // Example: offset 500 and length 1000 give bytes=500-1499, since the range end is inclusive.
    open(url, byteRange).use { resp ->
        val body = resp.body ?: throw IOException("empty")
        val net = body.byteStream()
        var bytesMax = length ?: Long.MAX_VALUE
        // Antwortet der Server auf einen Range-Request mit 200 statt 206, kommt die komplette
        // Ressource; dann den Offset manuell überspringen.
        // Verschlüsselt begrenzt der BoundedInputStream auf length, sonst entschlüsselte
        // CipherInputStream bis EOF.
        if (byteRange != null && resp.code == 200) skipFully(net, offset ?: 0L)
        // The length limit applies to the ciphertext; PKCS5 padding makes the plaintext shorter,
        // so output is read to the cipher stream's end.
        val cipherIn: InputStream = if (keyBytes != null && iv != null) CipherInputStream(HlsDownloader.BoundedInputStream(net, bytesMax), Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv)) }).also { bytesMax = Long.MAX_VALUE } else net
        // Zieldatei neu anlegen; ensureActive bricht bei Abbruch der Coroutine die Schleife ab
        try { dest.delete(); FileOutputStream(dest).use { out ->
            val buf = ByteArray(64 * 1024); var total = 0L
            // Each read asks for at most the remaining bytes; ensureActive runs before the write,
            // so a cancelled download writes no further chunk.
            while (total < bytesMax) { val r = cipherIn.read(buf, 0, minOf(buf.size.toLong(), bytesMax - total).toInt()); if (r < 0) break; currentCoroutineContext().ensureActive(); out.write(buf, 0, r); total += r }
        } } catch (e: IOException) {
            // Schreibfehler bei knappem Speicherplatz als DISK_FULL melden
            if (diskLow()) throw HlsException(HlsFailure.DISK_FULL, "Zu wenig Speicherplatz", e)
            // Other I/O errors propagate unchanged.
            throw e
        }
    }
}
