/*
 * A function returning null for every argument, whatever it receives.
 */
package com.elredex.desktop.ui

private object SeriesEpisodeNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
