/*
 * Renders one row of the channel picker list: the channel at index is shown as single-line,
 * ellipsized text, and clicking anywhere across the row passes that channel to onPick.
 */
package com.elredex.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.elredex.core.model.Channel

/**
 * [ChannelPickerDialog] の一覧 1 行。チャンネル名を 1 行 (省略記号付き) で表示し、
 * クリックでそのチャンネルを [onPick] に渡す。
 */
@Composable
internal fun LazyItemScope.ChannelPickerItem(
    items: List<Channel>,
    onPick: (Channel) -> Unit,
    index: Int,
) {
    // index must lie within items; an out-of-range index throws here.
    val ch = items[index]
    // The click action is remembered per onPick and channel pair, so a new ChannelPickAction is
    // built only when either one changes.
    Text(
        ch.name,
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onPick, ch) { ChannelPickAction(onPick, ch) })
                .padding(vertical = 8.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
