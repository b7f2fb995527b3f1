/*
 * Declares a suspending subtitle source: check for an API key, search by query and optional
 * language, then fetch one result as a file.
 */
package com.elredex.desktop.ui.player

import com.elredex.core.common.AppResult
import com.elredex.core.network.opensubtitles.SubtitleResult
import java.io.File

/**
 * Duennes Suchinterface fuer Untertitel-Anbieter.
 */
interface SubtitleSearchProvider {
    suspend fun hasApiKey(): Boolean

    suspend fun search(query: String, language: String?): AppResult<List<SubtitleResult>>

    suspend fun fetch(result: SubtitleResult): AppResult<File>
}
