/*
 * Shows the server URL, this phone's name and the push-registration status, all read from the
 * observed settings state. Reading `settingsState.value` during composition subscribes this
 * content, so each row refreshes when the settings change.
 */
package com.daltaren.realtimesolar.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.daltaren.realtimesolar.data.Settings
import com.daltaren.realtimesolar.ui.common.KeyValue
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.theme.SolarColors

internal class ServerInfoContent(
    private val c: SolarColors,
    private val settingsState: State<Settings>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        hudCard: ColumnScope,
    ) {
        SectionTitle("Servidor")
        Spacer(Modifier.height(6.dp))
        KeyValue("URL", settingsState.value.baseUrl)
        // When the device name is an empty string, a dash is shown instead of a blank value.
        KeyValue("Este teléfono", settingsState.value.deviceName.ifEmpty { "—" })
        // The same test on the token picks both text and colour. A non-empty token gives
        // "registradas" in the ok colour, and an empty one gives "sin registrar" in the warn
        // colour.
        KeyValue(
            "Notificaciones push",
            if (settingsState.value.fcmToken.isNotEmpty()) "registradas" else "sin registrar",
            if (settingsState.value.fcmToken.isNotEmpty()) c.ok else c.warn,
        )
    }
}
