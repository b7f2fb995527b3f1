package com.elredex.desktop.ui

/** Default item content type → always null. */
internal object NullItemKeyOther : (Any) -> Any? {
  /**
   * Same as NullItemKey: the argument is ignored and the result is null.
   */
  override operator fun invoke(it: Any) = null
}
