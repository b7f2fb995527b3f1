package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.glass.GlassState
import com.elredex.core.designsystem.glass.glassBackground
import com.elredex.core.designsystem.theme.C0reTheme

/** A vertical glass navigation rail, as tall as its [items]; [onSelect] gets the clicked index. */
@Composable
fun GlassNavRail(
    items: List<GlassNavItem>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    glass: GlassState? = null,
) {
    Column(
        modifier
            .padding(C0reTheme.spacing.s)
            .glassBackground(MaterialTheme.shapes.large)
            .padding(C0reTheme.spacing.s),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        items.forEachIndexed { index, item -> NavEntry(item, index == selected) { onSelect(index) } }
    }
}
