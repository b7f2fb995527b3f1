/*
 * Renders a clickable poster tile as a column: an image box whose aspect follows the wide flag,
 * with a progress strip laid over its bottom edge, then a one-line title, an optional subtitle and
 * an optional trailing slot. The same wide switch drives both the column width and the box aspect.
 * The whole column, not only the image, takes the click.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.elredex.core.designsystem.theme.C0reTheme

/**
 * A poster tile: the image at [posterUrl] (the title stands in while there is none), a
 * [progress] strip when given, then [title], [subtitle] and an optional [trailing] slot.
 * [wide] makes a 16:9 landscape tile instead of 2:3.
 */
@Composable
fun PosterCard(
    title: String,
    posterUrl: String? = null,
    subtitle: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 150.dp,
    wide: Boolean = false,
    progress: Float? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val shape = MaterialTheme.shapes.medium
    // Clipping comes before clickable, so the press ripple stays inside the rounded shape. Worked
    // example with the default 150 dp: a portrait tile is 150 wide with a 2:3 box 225 tall, while
    // a wide tile is 150 * 16 / 9 ≈ 266.7 dp wide with a 16:9 box 150 tall.
    Column(modifier.width(if (wide) width * 16 / 9 else width).clip(shape).clickable(onClick = onClick)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(if (wide) 16f / 9f else 2f / 3f).clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // A blank URL is treated like a missing one, so an empty string never reaches the
            // image loader and the title shows centred instead, wrapping to at most three lines.
            if (posterUrl.isNullOrBlank()) {
                Text(title, Modifier.padding(C0reTheme.spacing.s), textAlign = TextAlign.Center, maxLines = 3)
            } else {
                // Crop fills the box and cuts off whatever overflows the box's ratio, so posters
                // of any shape end up the same size.
                AsyncImage(posterUrl, contentDescription = title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // The strip is drawn after the image, so it sits on top of it; the value itself is
            // clamped inside ProgressStrip.
            if (progress != null) {
                ProgressStrip(progress, Modifier.align(Alignment.BottomCenter))
            }
        }
        // The caption is limited to one line with an ellipsis, so long titles do not change the
        // tile's height.
        Text(title, Modifier.padding(top = C0reTheme.spacing.xs), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        // The trailing slot goes last, below the subtitle, and adds nothing when it is null.
        trailing?.invoke()
    }
}
