/*
 * Turns a per-category content-type function into a lookup by index over the given list.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Category

/** Content type function → type for category. */
internal class ItemContentTypeLookup(
  private val contentType: (Category) -> Any?,
  private val items: List<Category>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
