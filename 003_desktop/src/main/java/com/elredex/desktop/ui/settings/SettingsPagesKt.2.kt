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
import androidx.compose.ui.Alignment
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
import kotlinx.coroutines.launch

// Declared elsewhere in this file:
//   internal fun State<String?>.getOsKey(): String?
//   internal fun MutableState<String>.getApiKey(): String
//   private fun MutableState<String>.setApiKey(value: String)
//   internal fun MutableState<String>.getUser(): String
//   private fun MutableState<String>.setUser(value: String)
//   internal fun MutableState<String>.getPass(): String
//   private fun MutableState<String>.setPass(value: String)
//   private fun MutableState<String>.setClientId(value: String)
//   private fun MutableState<String>.setClientSecret(value: String)
//   private fun setMinBufferMs(e: SettingsEnv, value: Float)
@Composable
private fun AdvancedBufferRow(t: Texts, e: SettingsEnv) {
    // The stepper works in seconds, from 5 to 60. The label uses integer division, so 7500 ms
    // shows 7.5 on the stepper but "7" in the label.
    StepperRow(
        t.stBuffer,
        e.player.minBufferMs / 1000f,
        5f..60f,
        t.stSeconds(e.player.minBufferMs / 1000),
        10
    ) { setMinBufferMs(e, it) }
}
@Composable
private fun ServicesPageContent(
    t: Texts, e: SettingsEnv, secure: SecureStorage,
    osKey: State<String?>,
    apiKey: MutableState<String>, user: MutableState<String>, pass: MutableState<String>,
) {
    Column(
        Modifier.fillMaxWidth().padding(C0reTheme.spacing.l),
        verticalArrangement = Arrangement.spacedBy(C0reTheme.spacing.s),
        horizontalAlignment = Alignment.Start,
    ) {
        // A key that is null or only whitespace counts as not configured.
        val configured = !osKey.getOsKey().isNullOrBlank()
        Text(
            if (configured) t.stOpenSubtitlesConfigured else t.stOpenSubtitlesMissing,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // remember keeps one callback instance across recompositions instead of allocating a new
        // lambda each time.
        GlassTextField(apiKey.getApiKey(), remember { { apiKey.setApiKey(it) } },
            Modifier.fillMaxWidth(), t.stOpenSubtitlesKey)
        GlassTextField(user.getUser(), remember { { user.setUser(it) } },
            Modifier.fillMaxWidth(), t.stOpenSubtitlesUser)
        GlassTextField(pass.getPass(), remember { { pass.setPass(it) } },
            Modifier.fillMaxWidth(), t.stOpenSubtitlesPassword, isPassword = true)
        // The click handler is rebuilt only when e, secure or t change.
        GlassButton(onClick = remember(e, secure, t) { {
            // Captured before the fields are cleared below; reading it afterwards would always see
            // a blank key, so this is the only point where it reflects what the user typed.
            val shouldClose = apiKey.getApiKey().isBlank()
            e.scope.launch { saveServices(secure, e, shouldClose, t, apiKey, user, pass) }
            // The fields are cleared as soon as the save is launched, without waiting for it to
            // finish. The trailing Unit makes the lambda's result Unit.
            apiKey.setApiKey(""); user.setUser(""); pass.setPass(""); Unit
        } }) { Text(t.stSave) }
    }
}

private fun onClientIdChange(clientId: MutableState<String>, value: String) {
    clientId.setClientId(value)
}

private fun onClientSecretChange(clientSecret: MutableState<String>, value: String) {
    clientSecret.setClientSecret(value)
}
