package com.elredex.desktop.ui

/** Default item content type → always null. */
internal object NullItemKey : (Any) -> Any? {
  /**
   * The argument is ignored, so every item gets the same type.
   */
  override operator fun invoke(it: Any) = null
}
