/*
 * Returns null as the content type for every category passed in.
 */
package com.elredex.desktop.ui

import com.elredex.core.model.Category

object CategoryDefaultContentType : Function1<Category, Any?> {
    override fun invoke(category: Category): Any? = null
}
