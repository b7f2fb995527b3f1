package com.elredex.desktop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState

import com.elredex.core.model.ContentResolver

/**
 * Resolve an image URL into a displayable URL via [resolver].
 * Holds null until the resolution finishes, then the resolved URL.
 *
 * Returns null if [url] is null/blank — callers should show a placeholder.
 */
@Composable
internal fun rememberResolvedImage(url: String?, resolver: ContentResolver): State<String?> =
    // Key on the URL so a change of URL re-runs the resolution against the
    // new URL instead of keeping the old result. `runCatching` so a failed
    // resolution yields null instead of throwing.
    produceState<String?>(null as String?, url) {
        // Null or blank URLs never reach the resolver and set the state to null. After a URL
        // change, the previous result stays until this assignment runs.
        value = url?.takeIf { it.isNotBlank() }?.let {
            runCatching { resolver.resolveUrl(it) }.getOrNull()
        }
    }
