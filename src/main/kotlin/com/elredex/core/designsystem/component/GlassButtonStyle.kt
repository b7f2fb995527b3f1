package com.elredex.core.designsystem.component

/** Emphasis of a [GlassButton]: filled primary, glass secondary, text-only ghost, or accent fill. */
enum class GlassButtonStyle { Primary, Secondary, Ghost, Accent }
