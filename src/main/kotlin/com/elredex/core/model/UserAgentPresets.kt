/*
 * Holds a fixed, ordered list of labelled user-agent strings for the picker. Each preset pairs a
 * display label with the exact header value to send.
 */
package com.elredex.core.model

/** User agents that IPTV servers commonly accept. */
object UserAgentPresets {
    /**
     * Each userAgent is a single line. This matters because UserAgents.parse splits a stored
     * setting on newlines, so any preset can be used as is, alone or as one entry of a fallback
     * chain.
     */
    val all: List<UserAgentPreset> = listOf(
        UserAgentPreset("VLC", "VLC/3.0.21 LibVLC/3.0.21"),
        UserAgentPreset("Kodi", "Kodi/21.1 (X11; Linux x86_64) App_Bitness/64 Version/21.1"),
        UserAgentPreset("mpv", "libmpv"),
        UserAgentPreset(
            "Chrome (Windows)",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
        ),
        UserAgentPreset(
            "Firefox (Linux)",
            "Mozilla/5.0 (X11; Linux x86_64; rv:133.0) Gecko/20100101 Firefox/133.0",
        ),
        UserAgentPreset(
            "Safari (iPhone)",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 18_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.1 Mobile/15E148 Safari/604.1",
        ),
        UserAgentPreset("Smart TV (Tizen)", "Mozilla/5.0 (SMART-TV; Linux; Tizen 6.0) AppleWebKit/537.36 (KHTML, like Gecko) SamsungBrowser/4.0 TV Safari/537.36"),
    )
}
