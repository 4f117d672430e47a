/*
 * Shows the alerts screen, with the forecast's active alerts on top and a fetched alert history
 * below, all inside one lazy list. The forecast comes from a state flow in the repository. Opening
 * the screen, or any change to the active alerts, adds their keys to the seen set in preferences
 * and clears every shown notification. The history is loaded once, off the main thread, into local
 * state. In that state null means loading, and an empty list means either no records or a failed
 * load, with `historyError` holding the message. Each row goes through `AlertRow`, colored by
 * severity.
 */
package com.daltaren.realtimesolar.ui.alerts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import com.daltaren.realtimesolar.data.AlertHistoryItem
import com.daltaren.realtimesolar.data.AppContainer
import com.daltaren.realtimesolar.ui.common.Dot
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.theme.LocalSolarColors
import com.daltaren.realtimesolar.ui.theme.mono
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pantalla de avisos: fondo del tema, una fila por aviso con punto de color.
 * Activas del pronóstico + último historial. Vuelve con atrás del header.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsScreen(container: AppContainer, onBack: () -> Unit) {
    val solar = LocalSolarColors.current
    val ctx = LocalContext.current
    val fc by container.repo.forecast.collectAsState()
    // Null only until the history request finishes. After that it is the fetched list, or an empty
    // list on failure.
    var history by remember { mutableStateOf<List<AlertHistoryItem>?>(null) }
    var historyError by remember { mutableStateOf<String?>(null) }

    // Vista de avisos = "avisos vistos": al abrir, marca todas las activas
    // como vistas y cancela las notificaciones que estén mostrándose.
    LaunchedEffect(fc.alerts) {
        // Turned into a set so the check below ignores order and duplicate keys among the active
        // alerts.
        val keys = fc.alerts.map { it.key }.toSet()
        val s = container.prefs.current
        // Preferences are written only when some active key is not yet seen. For example, seen
        // {surplus} and active {surplus, rain_soon} adds rain_soon, while active {surplus} writes
        // nothing.
        if (!s.seenAlerts.containsAll(keys)) {
            container.prefs.update { it.copy(seenAlerts = it.seenAlerts + keys) }
        }
        // Any exception thrown while cancelling notifications is dropped, so the seen-marking
        // above still stands.
        runCatching { NotificationManagerCompat.from(ctx).cancelAll() }
    }

    // Carga el histórico una vez; si falla, guarda el error y deja la lista
    // vacía.
    LaunchedEffect(Unit) {
        // The network call and its result handling both run on the IO dispatcher instead of the
        // main thread.
        withContext(Dispatchers.IO) {
            runCatching { container.repo.api().alertHistory(100) }
                .onSuccess { history = it.alerts }
                .onFailure {
                    // The repository turns the exception into display text. Setting an empty list
                    // ends the loading state, and the empty branch below then shows this text
                    // instead of the default message.
                    historyError = container.repo.describe(it)
                    history = emptyList()
                }
        }
    }

    /** Color del punto según severidad del aviso. */
    fun color(severity: String?) = when (severity) {
        "critical" -> solar.danger
        "warning" -> solar.warn
        else -> solar.consumption
    }

    // The top bar and the list background both use the theme background color, so the header
    // blends into the page.
    Scaffold(
        containerColor = solar.background,
        topBar = {
            TopAppBar(
                title = { MxTitle("ALERTAS") },
                navigationIcon = {
                    IconButton(onClick = onBack) { MxBack() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = solar.background,
                    titleContentColor = solar.text,
                ),
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { MxLabel("ACTIVAS AHORA") }
            // The placeholder is added only when no alert is active, and the following `items`
            // call then adds nothing.
            if (fc.alerts.isEmpty()) {
                item { Text("Sin alertas activas", color = solar.muted, style = MaterialTheme.typography.bodySmall) }
            }
            // Item keys must be unique across the whole list. The "a-" prefix keeps active keys
            // apart from history keys, which join `sentAt` and `key`.
            items(fc.alerts, key = { "a-${it.key}" }) { a ->
                AlertRow(color(a.severity), a.title, a.message, `when` = null)
            }

            item { MxLabel("ÚLTIMO HISTORIAL") }
            when {
                // The `when` branches are checked in order, so the non-null assertions below run
                // only after the null case has been ruled out.
                history == null -> item {
                    Text("Cargando…", color = solar.muted, style = MaterialTheme.typography.bodySmall)
                }
                history!!.isEmpty() -> item {
                    // The same row serves both a failed load, showing the error text, and a
                    // successful but empty history.
                    Text(historyError ?: "Sin avisos registrados", color = solar.muted, style = MaterialTheme.typography.bodySmall)
                }
                else -> items(history!!, key = { it.sentAt + it.key }) { h ->
                    AlertRow(color(h.severity), h.title ?: fallbackTitle(h.key), h.message, `when` = whenText(h.sentAt))
                }
            }
        }
    }
}

/** Hora de un aviso del historial: hoy → "hoy HH:mm", ayer → "ayer HH:mm", si no "dd/MM HH:mm". */
private fun whenText(iso: String): String = runCatching {
    // The timestamp must include an offset. It is moved to the device zone first, so "today" and
    // "yesterday" compare local calendar days: an instant late in the evening at offset zero can
    // fall on the next day at a positive offset.
    val d = java.time.OffsetDateTime.parse(iso).atZoneSameInstant(java.time.ZoneId.systemDefault())
    val hm = d.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
    // The system clock in the default zone, the same zone used for the converted timestamp above.
    val today = java.time.LocalDate.now()
    when (d.toLocalDate()) {
        today -> "hoy $hm"
        // Anything older than yesterday, or any future day, falls to the day/month form. A parse
        // failure anywhere returns an empty string, so the row shows a blank time rather than
        // none.
        today.minusDays(1) -> "ayer $hm"
        else -> d.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM")) + " $hm"
    }
}.getOrDefault("")

/** Títulos por `key` para avisos del historial sin `title`. */
private fun fallbackTitle(key: String): String = when (key) {
    "surplus" -> "Excedente solar"
    "logger_up" -> "El inversor responde de nuevo"
    "sunset_short" -> "No llega al 95% al atardecer"
    "soc_low20" -> "Batería crítica"
    "soc_low30" -> "Batería baja"
    "underperf" -> "Paneles rinden poco"
    "logger_down" -> "El inversor no responde"
    "rain_soon" -> "Lluvia próxima"
    "night_load" -> "Consumo alto de noche"
    "night_risk" -> "Riesgo nocturno"
    "appliances" -> "Equipos con sol sobrante"
    "tomorrow_low" -> "Mañana poco sol"
    "test" -> "Prueba"
    "grid_on" -> "Volvió la corriente"
    "grid_off" -> "Se fue la corriente"
    "drain_alarm" -> "La batería se está gastando (alarma)"
    "grid_no_charge" -> "Hay corriente pero no carga"
    "cloudy_streak" -> "Racha nublada"
    "morning" -> "Resumen matutino"
    "sunset_summary" -> "Resumen del día"
    "grid_charge" -> "Cargando desde la red"
    "temp_crit", "temp_high" -> "Inversor caliente"
    "ac_alarm" -> "Hay corriente: enciende el aire (alarma)"
    "test_alarm" -> "Prueba de alarma"
    "soc_alarm40" -> "Batería baja (alarma)"
    else -> key
}

/**
 * One card per alert: a colored dot, a title in the severity color, an optional time at the top
 * right, and the message below. The border is a faded copy of the same color.
 */
@Composable
private fun AlertRow(color: Color, title: String, message: String, `when`: String?) {
    val solar = LocalSolarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(solar.surface)
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Dot(color, 8)
        Spacer(Modifier.width(10.dp))
        Column {
            // `weight(1f)` on the title lets it take the remaining width and wrap there, so the
            // time text keeps its own width on the right.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(
                    title,
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // Active alerts pass null and show no time. History rows always pass a string,
                // even an empty one.
                if (`when` != null) {
                    Text(`when`, color = solar.muted, fontFamily = mono, style = MaterialTheme.typography.labelSmall)
                }
            }
            Text(message, color = solar.text, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun MxTitle(text: String) {
    // Monospaced, letter-spaced title used only in this screen's top bar.
    Text(text, fontFamily = mono, letterSpacing = 2.sp, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun MxBack() {
    // The auto-mirrored arrow flips for right-to-left layouts, and the description gives screen
    // readers a label.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
}

@Composable
private fun MxLabel(text: String) {
    // Section headings for the two list parts reuse the shared `SectionTitle`.
    SectionTitle(text)
}
