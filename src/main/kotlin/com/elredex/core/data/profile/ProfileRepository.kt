package com.elredex.core.data.profile

import com.elredex.core.database.FavoriteDao
import com.elredex.core.database.ProfileDao
import com.elredex.core.datastore.ParentalControl
import com.elredex.core.datastore.PinCheck
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.Profile
import com.elredex.core.model.WidgetUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Local profiles and the active one (stored in the preferences). While a kids profile is active,
 * leaving it, editing and deleting need the parental PIN (when one is set); so does deleting a
 * kids profile or turning one into a normal profile.
 */
class ProfileRepository(
    private val dao: ProfileDao,
    @Suppress("unused") favoriteDao: FavoriteDao,
    private val prefs: UserPreferencesRepository,
    private val parentalControl: ParentalControl,
    @Suppress("unused") widgetUpdater: WidgetUpdater,
) {
    val profiles: Flow<List<Profile>> = dao.observeAll()

    /** The active profile; the default one when the stored id is gone. */
    val activeProfile: Flow<Profile?> = combine(prefs.activeProfileId, profiles) { id, list ->
        list.firstOrNull { it.id == id } ?: list.firstOrNull { it.isDefault }
    }

    suspend fun setActiveProfile(id: Long, pin: String?): ProfileResult {
        io { dao.get(id) } ?: return ProfileResult.NotFound
        val active = activeProfile.first()
        return gated(active?.isKids == true && active.id != id, pin) { prefs.setActiveProfileId(id) }
    }

    suspend fun addProfile(name: String, isKids: Boolean): ProfileResult {
        val clean = name.trim()
        if (clean.isEmpty()) return ProfileResult.InvalidName
        if (io { dao.byName(clean) } != null) return ProfileResult.DuplicateName
        io { dao.insert(clean, isKids) }
        return ProfileResult.Done
    }

    suspend fun updateProfile(id: Long, name: String, isKids: Boolean, pin: String?): ProfileResult {
        val target = io { dao.get(id) } ?: return ProfileResult.NotFound
        val clean = name.trim()
        if (clean.isEmpty()) return ProfileResult.InvalidName
        if (io { dao.byName(clean) }.let { it != null && it.id != id }) return ProfileResult.DuplicateName
        val needsPin = activeProfile.first()?.isKids == true || (target.isKids && !isKids)
        return gated(needsPin, pin) { io { dao.update(id, clean, isKids) } }
    }

    /** Deletes the profile with its favourites and progress; the default profile stays. */
    suspend fun removeProfile(id: Long, pin: String?): ProfileResult {
        val target = io { dao.get(id) } ?: return ProfileResult.NotFound
        if (target.isDefault) return ProfileResult.CannotDeleteDefault
        val active = activeProfile.first()
        return gated(active?.isKids == true || target.isKids, pin) {
            io { dao.delete(id) }
            if (active?.id == id) prefs.setActiveProfileId(profiles.first().first { it.isDefault }.id)
        }
    }

    /** Runs [action] when no PIN is needed, none is set, or [pin] is right. */
    private suspend fun gated(needsPin: Boolean, pin: String?, action: suspend () -> Unit): ProfileResult {
        if (needsPin && parentalControl.isPinSet().first()) {
            if (pin == null) return ProfileResult.PinRequired
            when (val check = parentalControl.verify(pin)) {
                is PinCheck.Wrong -> return ProfileResult.WrongPin(check.remainingAttempts)
                is PinCheck.LockedOut -> return ProfileResult.LockedOut(check.untilMs)
                PinCheck.Success, PinCheck.NoPinSet -> Unit
            }
        }
        action()
        return ProfileResult.Done
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
}
