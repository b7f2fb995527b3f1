package com.elredex.desktop.ui.player

import com.elredex.core.common.AppResult
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.opensubtitles.OpenSubtitlesClient
import com.elredex.core.network.opensubtitles.SubtitleResult

import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [SubtitleSearchProvider] für die Desktop-App auf Basis des geteilten
 * [OpenSubtitlesClient]. [fetch] holt über den Client den Download-Link und lädt die Datei
 * ins App-spezifische Temp-Verzeichnis.
 */
class OpenSubtitlesProvider(
   private val secure: SecureStorage,
   http: OkHttpClient,
   /** Injizierbar; standardmäßig gegen die öffentliche OpenSubtitles-API. */
   private val client: OpenSubtitlesClient =
      OpenSubtitlesClient(http, C0reNetworkJson.default, Dispatchers.IO, System.getProperty("c0re.openSubtitlesApi") ?: "https://api.opensubtitles.com/api/v1/"),
) : SubtitleSearchProvider {

   private val http: OkHttpClient = http

   /**
    * Temp-Zielverzeichnis für geladene Untertitel: im System-Temp, aber nur für den
    * Besitzer lesbar/beschreibbar/ausführbar. Wird beim Beenden der JVM gelöscht.
    */
   private val tempDir: File by lazy {
      // Every access bit is cleared for all users first and then granted back to the owner only.
      // Without the clearing calls, group and other bits from the default temp permissions would
      // stay set.
      Files.createTempDirectory("c0re-subs-").toFile().apply {
         setReadable(false, false)
         setWritable(false, false)
         setExecutable(false, false)
         setReadable(true, true)
         setWritable(true, true)
         setExecutable(true, true)
         deleteOnExit()
      }
   }

   override suspend fun hasApiKey(): Boolean = key() != null

   /**
    * Ein übergebener, nicht-leerer `language`-String wird als Sprachfilter an die API gereicht;
    * `null` oder leer bedeutet kein Sprachfilter.
    */
   override suspend fun search(
      query: String,
      language: String?,
   ): AppResult<List<SubtitleResult>> =
      client.search(key(), query, languageCodes = listOfNotNull(language?.takeIf { it.isNotBlank() }))

   override suspend fun fetch(result: SubtitleResult): AppResult<File> {
      val k = key() ?: return AppResult.Error("API-Key fehlt")
      // A failed login gives a null token, and the download is still tried without it.
      val token = secure.openSubtitlesLogin()?.let { (user, pass) ->
         client.login(k, user, pass).getOrNull()
      }
      return when (val dl = client.download(k, result.fileId, token)) {
         is AppResult.Error -> AppResult.Error(dl.message)
         is AppResult.Success -> withContext(Dispatchers.IO) {
            try {
               // Dateiname aus der Download-Antwort, sonst aus dem Suchtreffer; bereinigt gegen Pfad-Ausbruch.
               val raw = dl.data.fileName ?: result.fileName
               val safeName = sanitizeFileName(raw, result.fileId)
               val target = File(tempDir, safeName)
               // Download-Link ohne API-Key-Header abrufen.
               val req = Request.Builder()
                  .url(dl.data.link)
                  .header("User-Agent", "ElreDex v1.0")
                  .build()
               // The call blocks, which is why it runs inside the IO context.
               http.newCall(req).execute().use { resp ->
                  check(resp.isSuccessful) { "HTTP ${resp.code}" }
                  val body = resp.body ?: error("leere Antwort")
                  target.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
               }
               // Temporäre Untertitel-Datei wird beim JVM-Beenden aufgeräumt.
               target.deleteOnExit()
               AppResult.Success(target)
            } catch (t: Throwable) {
               // Any failure, including a non-2xx status or a missing body, becomes an Error. Its
               // text is the message, or the class name if there is none.
               AppResult.Error(t.message ?: t::class.java.simpleName)
            }
         }
      }
   }

   /**
    * Only the current stored value is read, and a blank key counts as missing.
    */
   private suspend fun key(): String? = secure.openSubtitlesApiKey.first()?.takeIf { it.isNotBlank() }

   companion object {
      /**
       * Macht einen vom Server gelieferten Dateinamen sicher: nur die letzte Pfad-Komponente
       * (nach `/` oder `\`) wird genutzt, Zeichen außerhalb von [A-Za-z0-9._ -] werden zu `_`,
       * Leerzeichen und Punkte an den Rändern werden entfernt. Nur mit bekannter
       * Untertitel-Erweiterung bleibt der Name erhalten, sonst `<fileId>.srt`. Das
       * `<fileId>-`-Präfix hält den Namen pro Treffer eindeutig.
       */
      fun sanitizeFileName(raw: String?, fileId: Long): String {
         // Only the last path part is kept. For example, raw "../../a\b.srt" with fileId 42 yields
         // "b.srt", giving "42-b.srt".
         val leaf = (raw ?: "").substringAfterLast('/').substringAfterLast('\\')
         val cleaned = leaf.replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().trim('.')
         val ext = cleaned.substringAfterLast('.', "").lowercase()
         // A name without a dot gets an empty extension and falls back. For example, " .srt." is
         // trimmed to "srt", has no extension, and becomes "<fileId>.srt".
         val isSub = cleaned.isNotEmpty() && ext in setOf("srt", "ass", "ssa", "sub", "vtt")
         return if (isSub) "$fileId-$cleaned" else "$fileId.srt"
      }
   }
}
