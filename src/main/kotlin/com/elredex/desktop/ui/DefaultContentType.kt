/*
 * Maps every item to null, so all items share one content type.
 */
package com.elredex.desktop.ui

internal val DefaultContentType: (Any?) -> Any? = { null }
