/*
 * Shared desktop UI helpers: a fixed dark Material 3 color scheme, an image composable that first
 * resolves a URL through a suspend resolver and then hands it to Coil over an optional placeholder
 * text, and a centered empty-state hint. RemoteImage keeps the resolved URL in composition state,
 * so it draws its placeholder until resolution succeeds.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.elredex.core.designsystem.component.EmptyState
import com.elredex.core.model.ContentResolver
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Dark scheme with fixed colors; several container slots reuse other slots' values
 * (surfaceContainerLow matches surface, surfaceContainerLowest matches background).
 */
val C0reColors =
    darkColorScheme(
        primary = Color(0xFF3D8BFF),
        onPrimary = Color.White,
        primaryContainer = Color(0xFF0B3D91),
        onPrimaryContainer = Color(0xFFE8F2FF),
        secondary = Color(0xFF7DB8FF),
        secondaryContainer = Color(0xFF16233F),
        onSecondaryContainer = Color(0xFFE8F2FF),
        background = Color(0xFF05070D),
        onBackground = Color(0xFFE8F2FF),
        surface = Color(0xFF0A1224),
        onSurface = Color(0xFFE8F2FF),
        surfaceVariant = Color(0xFF111B33),
        onSurfaceVariant = Color(0xFFC5CAD3),
        outline = Color(0xFF34405A),
        surfaceContainer = Color(0xFF0D1629),
        surfaceContainerHigh = Color(0xFF111B33),
        surfaceContainerHighest = Color(0xFF16233F),
        surfaceContainerLow = Color(0xFF0A1224),
        surfaceContainerLowest = Color(0xFF05070D),
    )

/** 用 Coil 异步加载远程图。resolveUrl 是 suspend，包在 produceState 里；解析失败或 url 为空时只显示占位文字。 */
@Composable
fun RemoteImage(
    url: String?,
    resolver: ContentResolver,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: String? = null,
) {
    // The producer restarts whenever url changes; until it finishes, resolved stays at its initial
    // null and only the placeholder shows.
    val resolved by produceState<String?>(initialValue = null, url) {
        value =
            if (url.isNullOrBlank()) {
                // A null or blank url skips the resolver entirely, so no suspend call is made.
                null
            } else {
                // Any exception from resolveUrl becomes null, so a failed lookup leaves just the
                // placeholder rather than crashing composition.
                runCatching { resolver.resolveUrl(url) }.getOrNull()
            }
    }
    // Clipping and the surfaceVariant background give the slot a visible shape even when neither
    // text nor image is drawn.
    Box(
        modifier
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is emitted before the image, so a loaded image, which fills the box, is
        // drawn on top of it.
        if (placeholder != null) {
            Text(
                placeholder,
                modifier = Modifier.align(Alignment.Center).padding(8.dp),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        if (resolved != null) {
            AsyncImage(
                model = resolved,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        }
    }
}

/**
 * Fills all available space and centers EmptyState within it.
 */
@Composable
fun EmptyHint(
    text: String,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        EmptyState(text, "")
    }
}

/** HH:mm 绝对时刻（系统默认时区） */
fun clockTime(ms: Long): String =
    DateTimeFormatter
        .ofPattern("HH:mm")
        .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
