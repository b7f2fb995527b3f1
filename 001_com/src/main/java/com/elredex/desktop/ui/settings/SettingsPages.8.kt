/*
 * Renders two parts of the settings screen: a buffer-length stepper, and the body of the services
 * page with subtitle-service credential fields and a save button. The stepper shows seconds but
 * writes milliseconds back into the player settings. The caller owns the text-field state, so the
 * save button can read it and then reset it. Saving runs as a coroutine on the environment's
 * scope, and the fields are cleared right after the coroutine starts.
 */
package com.elredex.desktop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.designsystem.component.GlassButton
import com.elredex.core.designsystem.component.GlassTextField
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.desktop.ui.Texts
import com.elredex.desktop.ui.stBuffer
import com.elredex.desktop.ui.stOpenSubtitlesConfigured
import com.elredex.desktop.ui.stOpenSubtitlesKey
import com.elredex.desktop.ui.stOpenSubtitlesMissing
import com.elredex.desktop.ui.stOpenSubtitlesPassword
import com.elredex.desktop.ui.stOpenSubtitlesUser
import com.elredex.desktop.ui.stSave
import com.elredex.desktop.ui.stSeconds
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

// Buffer-length row of the advanced page: the slider works in seconds, the setting is stored in milliseconds.
@Composable
private fun AdvancedMinBufferRow(
    t: Texts,
    e: SettingsEnv,
) {
    // The slider gets fractional seconds, but the label uses integer division: 12500 ms puts the
    // slider at 12.5, while the label is built from 12. The allowed range is 5 to 60 seconds.
    StepperRow(
        t.stBuffer,
        e.player.minBufferMs / 1000f,
        5f..60f,
        t.stSeconds(e.player.minBufferMs / 1000),
        10,
        remember(e) {
            { v: Float ->
                val ms = v.roundToInt() * 1000
                // The value is rounded to whole seconds before scaling, so 12.4 is stored as 12000
                // ms. Only minBufferMs changes in the copied settings.
                e.updatePlayer { it.copy(minBufferMs = ms) }
            }
        },
    )
}

/**
 * osKey only chooses the status line. The three MutableStates hold what the user is typing.
 */
@Composable
private fun ServicesPageBody(
    t: Texts,
    e: SettingsEnv,
    secure: SecureStorage,
    osKey: State<String>,
    apiKey: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
) {
    Column(
        Modifier.fillMaxWidth().padding(C0reTheme.spacing.l),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
    ) {
        // A blank stored key counts as missing, the same as an empty one.
        Text(
            if (osKey.value.isNullOrBlank()) t.stOpenSubtitlesMissing else t.stOpenSubtitlesConfigured,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        GlassTextField(
            apiKey.value,
            { apiKey.value = it },
            Modifier.fillMaxWidth(),
            t.stOpenSubtitlesKey,
        )
        GlassTextField(
            user.value,
            { user.value = it },
            Modifier.fillMaxWidth(),
            t.stOpenSubtitlesUser,
        )
        GlassTextField(
            pass.value,
            { pass.value = it },
            Modifier.fillMaxWidth(),
            t.stOpenSubtitlesPassword,
            isPassword = true,
        )
        GlassButton(
            onClick =
                remember(e, secure, t) {
                    {
                        // This is read before the fields are cleared, so the save block gets the
                        // key's blank state as it was at click time.
                        val blanked = apiKey.value.isBlank()
                        // UNDISPATCHED runs the block on the current thread until its first
                        // suspension. So the block's first steps can still see the typed values
                        // before the lines below clear them.
                        e.scope.launch(
                            start = CoroutineStart.UNDISPATCHED,
                            block = servicesSaveBlock(secure, e, blanked, t, apiKey, user, pass),
                        )
                        // The input fields are cleared as soon as the save job has been started.
                        apiKey.value = ""
                        user.value = ""
                        pass.value = ""
                    }
                },
            content = { Text(t.stSave) },
        )
    }
}
