package com.elredex.desktop.ui

import com.elredex.core.model.WatchProgress

// Default content type for list items: none.
object WatchProgressNoContentType : ((WatchProgress) -> Any?) {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: WatchProgress): Any? = null
}
