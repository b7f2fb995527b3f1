/*
 * Stacks an indeterminate spinner and an optional caption in a full-width column that centres them
 * horizontally and pads them by the large spacing step.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elredex.core.designsystem.theme.C0reTheme

/** A centred spinner with an optional [label] below it. */
@Composable
fun LoadingIndicator(modifier: Modifier = Modifier, label: String? = null) {
    // spacedBy puts spacing.s (8 dp) only between children, so without a label nothing is added
    // below the spinner.
    Column(
        modifier.fillMaxWidth().padding(C0reTheme.spacing.l),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
    ) {
        CircularProgressIndicator()
        // Only null hides the caption; an empty string still adds a Text and the 8 dp gap.
        if (label != null) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
