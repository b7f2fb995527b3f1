package com.elredex.desktop.ui

import com.elredex.core.model.Category

/** Item key function → key for category. */
internal class ItemKeyLookup(private val key: (Category) -> Any?, private val items: List<Category>) :
  (Int) -> Any? {
  /**
   * index must be valid for items, or the lookup throws.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
