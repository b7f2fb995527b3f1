/*
 * No-argument click action that hands a captured watch-progress value to the resume callback.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.WatchProgress

private class ResumeProgressClick(
  private val onResume: (WatchProgress) -> Unit,
  private val progress: WatchProgress,
) : Function0<Unit> {
  override fun invoke() {
    onResume(progress)
  }
}
