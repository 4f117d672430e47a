/*
 * Renders the inverter section of a settings card, with a button that starts a forced live reading
 * on the given coroutine scope. `busy` and `msg` are shared state: the click sets `busy`, and
 * `fetchLiveReading` later writes `msg` and clears `busy`.
 */
package com.daltaren.realtimesolar.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.daltaren.realtimesolar.data.AppContainer
import com.daltaren.realtimesolar.ui.common.GhostButton
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.theme.SolarColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * `busy` drives both the label and the enabled flag, so the button reads "Leyendo…" and stays
 * disabled while a reading is in flight.
 */
internal class InverterContent(
    private val c: SolarColors,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        hudCard: ColumnScope,
    ) {
        SectionTitle("Inversor", c.solar)
        Spacer(Modifier.height(6.dp))
        Text(
            "Fuerza una lectura Modbus ahora mismo (normalmente el servidor lee cada 30 s).",
            style = MaterialTheme.typography.bodySmall,
            color = c.muted,
        )
        Spacer(Modifier.height(8.dp))
        // `busy` is set to true before launching, so the next recomposition disables the button
        // and repeat taps don't start overlapping fetches. The launched coroutine is the only
        // place that resets it, and only when `fetchLiveReading` returns normally.
        GhostButton(
            text = if (busy.value) "Leyendo…" else "Leer ahora",
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                busy.value = true
                scope.launch { fetchLiveReading(container, msg, busy) }
            },
        )
    }
}
