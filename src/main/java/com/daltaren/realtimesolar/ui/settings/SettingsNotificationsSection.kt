/*
 * Draws the phone-only mute controls: a title, a status line, a note that only this phone is
 * affected, and three chips in a row. The status line takes the caller's mutedText and is coloured
 * warn while muted and ok otherwise. Each chip calls mute with the same scope, container, busy and
 * msg states and differs only in the minute count it passes: 60, the value of minutesUntil7(), or
 * 0. While busy.value is true, every chip is disabled.
 */
package com.daltaren.realtimesolar.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.daltaren.realtimesolar.data.AppContainer
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.theme.SolarColors

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.SettingsNotificationsSection(
    colors: SolarColors,
    muted: Boolean,
    mutedText: String,
    scope: CoroutineScope,
    container: AppContainer,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
) {
    SectionTitle("Notificaciones en este teléfono", colors.consumption)
    Spacer(Modifier.height(6.dp))
    Text(
        mutedText,
        style = MaterialTheme.typography.bodyMedium,
        color = if (muted) colors.warn else colors.ok,
    )
    Text(
        "Solo afecta a este teléfono; Telegram y los demás siguen igual.",
        style = MaterialTheme.typography.bodySmall,
        color = colors.muted,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 60 minutes is passed on each click.
        FilterChip(
            onClick = { mute(scope, container, busy, msg, 60) },
            enabled = !busy.value,
            label = { Text("Silenciar 1 h") },
            selected = false,
        )
        // minutesUntil7() is called inside the click lambda, so the minute count is worked out at
        // the moment of the tap, not when the row is drawn.
        FilterChip(
            onClick = { mute(scope, container, busy, msg, minutesUntil7()) },
            enabled = !busy.value,
            label = { Text("Silenciar hasta 07:00") },
            selected = false,
        )
        // Passes 0 minutes and can only be pressed while muted and not busy; selected is the
        // inverse of muted, so the chip shows as checked whenever notifications are active.
        FilterChip(
            onClick = { mute(scope, container, busy, msg, 0) },
            enabled = !busy.value && muted,
            label = { Text("Reanudar") },
            selected = !muted,
        )
    }
}
