/*
 * Lists the two render modes, Software and Native, for callers to choose between.
 */
package com.elredex.desktop.mpv

enum class RenderMode {
    Software, Native
}
