package com.elredex.desktop.app

import com.elredex.core.datastore.UserPreferencesRepository
import java.awt.SystemTray
import java.awt.TrayIcon
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

/**
 * Desktop notices: a native system-tray message, or, when no tray is available or showing the
 * message fails, the in-app [fallback] channel. [DesktopReminders] shows its reminders through the
 * same tray icon.
 */
class DesktopNotifications(private val preferences: UserPreferencesRepository) {
    private val fallbackFlow = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** Emits the text of notices that could not be shown as a native tray notification. */
    val fallback: SharedFlow<String> = fallbackFlow

    private var tray: TrayIcon? = null

    /**
     * A notice about [programTitle] on [channelName]. Like the reminders it shows only while
     * reminders are on, unless [force] is set.
     */
    suspend fun notify(channelName: String, programTitle: String, message: String, force: Boolean) {
        if (!force && !preferences.preferences.first().remindersEnabled) return
        if (showInTray(programTitle, "$channelName: $message", onClick = {})) return
        // tryEmit never suspends; the notice is lost when 16 are already buffered.
        fallbackFlow.tryEmit("$programTitle – $channelName: $message")
    }

    /** @return true iff a native system-tray notification was displayed; a click runs [onClick]. */
    internal fun showInTray(title: String, text: String, onClick: () -> Unit): Boolean = runCatching {
        if (!SystemTray.isSupported()) return false
        val tray = SystemTray.getSystemTray()
        val icon = tray.getOrCreateTrayIcon() ?: return false
        // Re-point the click action at the current notice (one per notice).
        icon.actionListeners.forEach { icon.removeActionListener(it) }
        icon.addActionListener { onClick() }
        icon.displayMessage(title, text, TrayIcon.MessageType.INFO)
        true
    }.getOrDefault(false)

    private fun SystemTray.getOrCreateTrayIcon(): TrayIcon? {
        // The icon is created once and reused until close.
        if (tray != null) return tray
        val image = DesktopNotifications::class.java.getResourceAsStream("/elredex.png")
            ?.use { ImageIO.read(it) } ?: return null
        return TrayIcon(image, "ElreDex").apply {
            isImageAutoSize = true
            // If add throws, tray stays null and showInTray returns false, so the next notice
            // retries creation.
            add(this)
        }.also { tray = it }
    }

    fun close() {
        // getSystemTray throws when no tray is supported.
        tray?.let { runCatching { SystemTray.getSystemTray().remove(it) } }
        tray = null
    }
}
