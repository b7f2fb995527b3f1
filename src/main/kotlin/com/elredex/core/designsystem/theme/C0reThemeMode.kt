package com.elredex.core.designsystem.theme

/** Which colour scheme [C0reTheme] uses: the system's choice, or always light or dark. */
enum class C0reThemeMode { SYSTEM, LIGHT, DARK }
