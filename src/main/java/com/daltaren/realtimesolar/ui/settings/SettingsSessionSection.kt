/*
 * Draws the session block: a title and a full-width button. A tap launches a coroutine in the
 * caller's scope that logs out through container.repo and then runs onLogout.
 */
package com.daltaren.realtimesolar.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.daltaren.realtimesolar.data.AppContainer
import com.daltaren.realtimesolar.ui.common.GhostButton
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.theme.SolarColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.SettingsSessionSection(
    colors: SolarColors,
    scope: CoroutineScope,
    container: AppContainer,
    onLogout: () -> Unit,
) {
    SectionTitle("Sesión", colors.grid)
    Spacer(Modifier.height(8.dp))
    GhostButton(
        "Cerrar sesión",
        {
            // onLogout runs only after logout() returns, in the same coroutine, so if logout()
            // throws, onLogout is never reached.
            scope.launch {
                container.repo.logout()
                onLogout()
            }
        },
        Modifier.fillMaxWidth(),
    )
}
