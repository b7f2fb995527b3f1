package com.elredex.core.network.update

import com.elredex.core.common.AppResult
import com.elredex.core.network.fetchJson
import com.elredex.core.network.json.objects
import com.elredex.core.network.json.str
import java.io.File
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks the release API (GitHub's REST form) for the latest release and picks the package that
 * fits this machine: `.msi` on Windows, `.deb` or `.pkg.tar.zst` on Linux (the one whose package
 * manager is installed first), preferring a name that carries this CPU's architecture.
 */
class UpdateChecker private constructor(
    private val okHttp: OkHttpClient,
    private val json: Json,
    private val apiBase: String,
) {
    /** A checker against the public release API. */
    constructor(okHttp: OkHttpClient, json: Json) : this(okHttp, json, DEFAULT_API_BASE)

    /** The latest release, or an error message when the API cannot be reached or read. */
    suspend fun latest(): AppResult<AvailableRelease> = try {
        val request = Request.Builder()
            .url("${apiBase.trimEnd('/')}$LATEST_PATH")
            .header("Accept", "application/vnd.github+json")
            .build()
        val release = okHttp.fetchJson(request, json, Dispatchers.IO) as? JsonObject
            ?: error("unexpected release answer")
        val tag = release.str("tag_name") ?: error("release without tag_name")
        val htmlUrl = release.str("html_url") ?: ""
        val assets = release.objects("assets").mapNotNull { a ->
            val name = a.str("name") ?: return@mapNotNull null
            val url = a.str("browser_download_url") ?: return@mapNotNull null
            name to url
        }
        AppResult.Success(
            AvailableRelease(
                version = tag.removePrefix("v").removePrefix("V"),
                notes = release.str("body") ?: "",
                htmlUrl = htmlUrl,
                assetUrl = pickPackage(assets.map { it.first })?.let { n -> assets.first { it.first == n }.second } ?: htmlUrl,
                sha256sumsUrl = assets.firstOrNull { it.first.lowercase() in SUMS_NAMES }?.second,
            ),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppResult.Error(e.message ?: e::class.java.simpleName)
    }

    companion object {
        private const val DEFAULT_API_BASE = "https://api.github.com"
        private const val LATEST_PATH = "/repos/example-owner/ElreDex/releases/latest"
        private val SUMS_NAMES = setOf("sha256sums", "sha256sums.txt")

        /** A checker against another API base, e.g. a local test server. */
        fun withApiBase(okHttp: OkHttpClient, json: Json, apiBase: String): UpdateChecker =
            UpdateChecker(okHttp, json, apiBase)

        /**
         * [value] (the `c0re.updateApi` setting) without a trailing slash when it is an http(s)
         * URL on a loopback host (127.0.0.0/8, ::1, localhost); null otherwise, so a setting can
         * never send the updater to a foreign server.
         */
        fun localApiBaseOrNull(value: String?): String? {
            val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val uri = runCatching { URI(text) }.getOrNull() ?: return null
            if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.userInfo != null) return null
            val host = uri.host?.lowercase()?.removeSurrounding("[", "]") ?: return null
            val loopback = host == "localhost" || host == "::1" || host == "0:0:0:0:0:0:0:1" ||
                Regex("""127\.\d{1,3}\.\d{1,3}\.\d{1,3}""").matches(host)
            return if (loopback) text.trimEnd('/') else null
        }

        /**
         * True when [candidate] is a later version than [current]. Leading "v"s are ignored and the
         * dotted numbers compared one by one (missing parts count as 0); at equal numbers a release
         * is newer than a pre-release of it ("1.2.0" > "1.2.0-rc1"). A [current] without numbers,
         * such as "dev", is older than any release; a [candidate] without numbers is never newer.
         */
        fun isNewer(current: String, candidate: String): Boolean {
            val new = parse(candidate) ?: return false
            val old = parse(current) ?: return true
            for (i in 0 until maxOf(new.first.size, old.first.size)) {
                val diff = new.first.getOrElse(i) { 0 }.compareTo(old.first.getOrElse(i) { 0 })
                if (diff != 0) return diff > 0
            }
            return new.second.isEmpty() && old.second.isNotEmpty()
        }

        private fun parse(version: String): Pair<List<Long>, String>? {
            val m = Regex("""^[vV]?(\d+(?:\.\d+)*)(.*)$""").find(version.trim()) ?: return null
            return m.groupValues[1].split('.').map { it.toLong() } to m.groupValues[2]
        }

        /** The package asset for this OS and CPU among [names]; null when none fits. */
        private fun pickPackage(names: List<String>): String? {
            val os = System.getProperty("os.name").orEmpty().lowercase()
            val suffixes = when {
                os.startsWith("windows") -> listOf(".msi")
                os.startsWith("linux") ->
                    if (!File("/usr/bin/dpkg").exists() && File("/usr/bin/pacman").exists()) listOf(".pkg.tar.zst", ".deb")
                    else listOf(".deb", ".pkg.tar.zst")
                else -> emptyList()
            }
            val arm = System.getProperty("os.arch").orEmpty().lowercase().let { "aarch64" in it || "arm64" in it }
            val archTokens = if (arm) listOf("arm64", "aarch64") else listOf("amd64", "x86_64", "x64")
            for (suffix in suffixes) {
                val fitting = names.filter { it.lowercase().endsWith(suffix) }
                if (fitting.isEmpty()) continue
                return fitting.firstOrNull { n -> archTokens.any { it in n.lowercase() } } ?: fitting.first()
            }
            return null
        }
    }
}
