/*
 * Saves the form: a null id adds a profile, otherwise it updates without a PIN. Success closes the
 * form, other errors show as form text, and a PIN demand closes the form and parks a retry for the
 * PIN prompt.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.runtime.MutableState
import com.elredex.core.data.profile.ProfileResult
import com.elredex.desktop.app.AppGraph
import com.elredex.desktop.ui.Texts

/** Creates or updates the profile, prompting for the PIN when required. */
private suspend fun saveProfile(
    form: ProfileForm,
    graph: AppGraph,
    texts: Texts,
    nameState: MutableState<String>,
    kidsState: MutableState<Boolean>,
    formState: MutableState<ProfileForm?>,
    pinActionState: MutableState<(suspend (String) -> ProfileResult)?>,
    formErrorState: MutableState<String?>,
) {
    val id = form.id
    val result = when (id) {
        null -> graph.profiles.addProfile(nameState.value, kidsState.value)
        else ->
            graph.profiles.updateProfile(id, nameState.value, kidsState.value, pin = null)
    }
    when (result) {
        ProfileResult.Done -> formState.value = null
        ProfileResult.PinRequired -> {
            formState.value = null
            // The parked retry reads nameState and kidsState only when it runs, so later edits to
            // them change what gets saved, while id stays as captured here.
            pinActionState.value =
                { pin -> updateProfile(graph, id, nameState, kidsState, pin) }
        }
        else -> formErrorState.value = texts.describe(result)
    }
}
