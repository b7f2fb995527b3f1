package com.elredex.desktop.app

import androidx.compose.ui.graphics.Color
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SystemAccentTest {
    @Test
    fun windowsDwordIsAbgrAndKdeIsRgb() {
        val reg = "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\DWM\n    AccentColor    REG_DWORD    0xffd77800\n"
        assertEquals(Color(0xFF0078D7), SystemAccent.parseWindows(reg))
        assertEquals(Color(0xFF3DAEE9), SystemAccent.parseKde("[General]\nAccentColor=61,174,233\n"))
        assertNull(SystemAccent.parseKde("[General]\nColorScheme=BreezeDark\n"))
    }
}
