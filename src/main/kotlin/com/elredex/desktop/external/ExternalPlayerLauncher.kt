package com.elredex.desktop.external

import com.elredex.core.common.url.ExternalPlaybackUrls
import com.elredex.desktop.app.DesktopSettings

/**
 * Orchestrates the "Open in external player" handoff: detection (cached until a
 * refresh re-probes), the playback-error offer setting, the per-session consent
 * memory, the user's default/custom player settings, and the process start.
 * State lives in [settings]; the host system is injectable.
 */
class ExternalPlayerLauncher(
    private val settings: DesktopSettings,
    private val system: ExternalPlayerSystem = JvmExternalPlayerSystem,
) {
    @Volatile private var detected: List<ExternalPlayer>? = null

    /** "Don't ask again for this session" — in-memory only, never written to the store. */
    @Volatile private var sessionConsent: Boolean = false

    var offerOnPlaybackError: Boolean
        get() = settings.externalPlayerOffer
        set(value) { settings.externalPlayerOffer = value }

    /** Detected players (cached unless [refresh]) plus the custom ones, without duplicate ids. */
    fun players(refresh: Boolean = false): List<ExternalPlayer> {
        // A null cache or refresh = true runs detection again and replaces the cache. Otherwise
        // the earlier result is reused without probing.
        val base = detected?.takeUnless { refresh } ?: ExternalPlayerDetector.detect(system).also { detected = it }
        val custom = settings.externalPlayerCustomPaths
            .mapNotNull { ExternalPlayerCommand.customPlayer(it, system) }
        // distinctBy keeps the first entry per id. A detected player therefore wins over a custom
        // one with the same id.
        return (base + custom).distinctBy { it.id }
    }

    fun defaultPlayer(): ExternalPlayer? {
        val all = players()
        // If the stored default id is unset or no longer available, the first player is used. The
        // result is null only when there are no players at all.
        return all.firstOrNull { it.id == settings.externalPlayerDefault } ?: all.firstOrNull()
    }

    /** Result of an "open in external player" attempt, already decided for the UI. */
    sealed interface OfferResult {
        data class Ready(
            val player: ExternalPlayer,
            val url: String,
            val headers: Map<String, String>,
            /** The URL carries credentials. */
            val credentialsWarning: Boolean,
            /** Show the confirmation dialog before launching. */
            val needsConsent: Boolean,
        ) : OfferResult {
            // Only the player name and the warning flag; the URL and headers may carry credentials.
            override fun toString(): String = "Ready(player=${player.name}, credentialsWarning=$credentialsWarning)"
        }

        /** Nothing to hand off to: no player (detected or custom) is available. */
        data object NoPlayer : OfferResult

        /** The URL cannot be handed to an external player. */
        data object InvalidUrl : OfferResult
    }

    /**
     * Decide what the UI should do for [url] + [headers]. [OfferResult.Ready] means a
     * default player exists; a confirmation is needed when the URL carries
     * credentials or no consent was given for this session.
     */
    fun offer(
        url: String,
        headers: Map<String, String> = emptyMap(),
    ): OfferResult {
        if (!ExternalPlaybackUrls.isLaunchable(url)) return OfferResult.InvalidUrl
        val player = defaultPlayer() ?: return OfferResult.NoPlayer
        val hasCredentials = ExternalPlaybackUrls.containsCredentials(url)
        // A URL with credentials always needs confirmation, even after session consent was given.
        return OfferResult.Ready(player, url, headers, hasCredentials, hasCredentials || !sessionConsent)
    }

    /**
     * Spawn the player for a previously created [ready] offer.
     * [dontAskAgainThisSession] records the consent for the session only.
     */
    fun launch(ready: OfferResult.Ready, dontAskAgainThisSession: Boolean = false): Result<Unit> {
        // Consent is recorded before the command is built. It stays set even if building or
        // starting fails.
        if (dontAskAgainThisSession) sessionConsent = true
        val command = ExternalPlayerCommand.build(ready.player, ready.url, ready.headers).getOrElse {
            return Result.failure(it)
        }
        return try {
            system.start(command)
            Result.success(Unit)
        } catch (e: Exception) {
            // The URL is deliberately absent from the message (it may carry credentials).
            Result.failure(IllegalStateException("External player could not be started (${e.javaClass.simpleName})"))
        }
    }

    fun setDefault(player: ExternalPlayer?) {
        settings.externalPlayerDefault = player?.id
    }

    fun addCustom(path: String): ExternalPlayer? {
        val player = ExternalPlayerCommand.customPlayer(path, system) ?: return null
        // The player's executable is stored rather than the raw path, because removeCustom matches
        // on that same value.
        settings.externalPlayerCustomPaths = settings.externalPlayerCustomPaths + player.executable
        return player
    }
    fun removeCustom(player: ExternalPlayer) {
        // This removes every stored copy of the executable, so a path added twice goes in one
        // call.
        settings.externalPlayerCustomPaths = settings.externalPlayerCustomPaths.filterNot { it == player.executable }
        // This clears a default that pointed at the removed player, so defaultPlayer falls back to
        // the first one.
        if (settings.externalPlayerDefault == player.id) settings.externalPlayerDefault = null
    }
}
