/*
 * Builds the settings screen from an AppContainer. It collects the preferences flow and the
 * repository forecast as Compose state, then lays out a scrolling column of cards for installation
 * facts, server info, notification muting, full-screen alarms, inverter reads, updates and session
 * actions. The message and busy flags live in MutableState holders created in SettingsScreen and
 * handed to helper functions, which write to them from coroutines; the message line near the
 * bottom shows whatever was written last. Muting goes through mute, which calls container.repo and
 * uses minutesUntil7 for the "Hoy" option. AlarmCard rechecks phone permissions on every resume
 * and offers local and server-side test alarms.
 */
package com.daltaren.realtimesolar.ui.settings

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.daltaren.realtimesolar.data.AppContainer
import com.daltaren.realtimesolar.push.AlarmPayload
import com.daltaren.realtimesolar.push.AlarmRequirements
import com.daltaren.realtimesolar.push.AlarmService
import com.daltaren.realtimesolar.push.Channels
import com.daltaren.realtimesolar.ui.refreshAll
import com.daltaren.realtimesolar.ui.common.Dot
import com.daltaren.realtimesolar.ui.common.GhostButton
import com.daltaren.realtimesolar.ui.common.HudCard
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.theme.LocalSolarColors
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Root composable of the screen. onBack is wired to the top bar's navigation icon, and onLogout
 * runs only after container.repo.logout() has completed in a coroutine on scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(container: AppContainer, onBack: () -> Unit, onLogout: () -> Unit) {
    val c = LocalSolarColors.current
    val context = LocalContext.current
    // Navigation after logging out must run on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Seeding collectAsState with prefs.current lets the first frame show the stored values
    // instead of waiting for the flow's first emission. The State object itself is kept because
    // ServerInfoContent receives it rather than a snapshot value.
    val settingsState = container.prefs.flow.collectAsState(initial = container.prefs.current)
    val settings by settingsState
    val forecast by container.repo.forecast.collectAsState()
    // msgState and busyState are kept as State holders, not only as delegated vars, so helpers
    // such as mute and the section composables can write to them and trigger recomposition here.
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState

    // The muted flag compares mutedUntil with the wall clock each time this runs, so the label
    // reflects the time of the last recomposition. For example, mutedUntil set one hour ahead
    // reads "Silenciadas hasta las" plus that hour in HH:mm, local zone.
    val mutedUntil = settings.mutedUntil
    val muted = mutedUntil > System.currentTimeMillis()
    val mutedLabel = if (muted) {
        val hm = Instant.ofEpochMilli(mutedUntil).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
        "Silenciadas hasta las $hm"
    } else "Activas"

    // This local one-argument helper binds the screen's scope, container and State holders, so
    // each button only passes minutes; the five-argument call resolves to the top-level mute.
    fun mute(minutes: Int) = mute(scope, container, busyState, msgState, minutes)

    // Lectura forzada del inversor en curso.
    val readBusy = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ajustes / Más", style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { BackButtonContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = c.background,
                    titleContentColor = c.text,
                ),
            )
        },
        containerColor = c.background,
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HudCard {
                SectionTitle("Instalación solar (solo lectura)")
                Spacer(Modifier.height(8.dp))
                // Every row is a fixed label/value pair except the water-heater row, which
                // switches between "manual" and "auto por horario" on
                // settings.waterHeaterOnManually.
                listOf(
                    "Paneles" to "6 × 560 W (3.360 W pico)",
                    "Batería" to "5 ↔ BYD HVM 360 Ah · 49,6 kW·h",
                    "Reserva útil" to "95 % = 47,1 kW·h",
                    "umbral alerta" to "< 40 %",
                    "Qeva" to "10 / 20 L",
                    "Agua caliente" to if (settings.waterHeaterOnManually) "manual" else "auto por horario",
                ).forEach { (k, v) ->
                    Row(Modifier.padding(vertical = 2.dp)) {
                        Text("$k: ", color = c.muted, style = MaterialTheme.typography.bodySmall)
                        Text(v, color = c.text, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // ServerInfoContent returns a content lambda, which is invoked right away with this
            // card's receiver.
            HudCard { ServerInfoContent(c, settingsState)(this) }

            HudCard(color = c.solar) {
                SectionTitle("Notificaciones (Solar)", c.solar)
                Spacer(Modifier.height(8.dp))
                // Uses the same shared busy flag as the cloud-consumption buttons, so a pending
                // mute request from either card disables all of them.
                GhostButton("Silenciar 1 h", { mute(60) }, enabled = !busy)
            }

            HudCard(color = c.consumption) {
                SectionTitle("Notificaciones (Consumo por nube)", c.consumption)
                Spacer(Modifier.height(8.dp))
                Text("Estado: $mutedLabel", color = c.text, style = MaterialTheme.typography.bodyMedium)
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The equal weight(1f) on each Box splits the row into four equal-width
                    // buttons.
                    Box(Modifier.weight(1f)) { GhostButton("1 h", { mute(60) }, enabled = !busy) }
                    Box(Modifier.weight(1f)) { GhostButton("4 h", { mute(240) }, enabled = !busy) }
                    // "Hoy" mutes until the next 07:00. At 22:30 that is 510 minutes; at exactly
                    // 07:00 it is 1440, because the same-day 07:00 is not after now.
                    Box(Modifier.weight(1f)) { GhostButton("Hoy", { mute(minutesUntil7()) }, enabled = !busy) }
                    Box(Modifier.weight(1f)) {
                        // Resuming sends 0 minutes, which mute treats as "activate", and is
                        // offered only while a mute is still in the future.
                        GhostButton("Activar", { mute(0) }, enabled = !busy && muted)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text("Nube alarmas, baterías y riesgos de segundo plano. Los botones ocultan notificaciones visuales en este teléfono.",
                    style = MaterialTheme.typography.bodySmall, color = c.muted)
            }

            // Receives the same muted and label values and the same busy/message holders, so it
            // stays consistent with the card above.
            HudCard { SettingsNotificationsSection(c, muted, mutedLabel, scope, container, busyState, msgState) }

            // Alarm rules come from the forecast bundle when one has loaded; a null bundle or null
            // alerts passes null, and AlarmCard then shows its built-in text.
            AlarmCard(
                container = container,
                enabled = settings.alarmEnabled,
                rules = forecast.bundle?.alerts?.alarmRules,
                onMsg = { msg = it },
            )

            // Passes readBusy and the shared message holder; the returned lambda is invoked with
            // the card's receiver.
            HudCard { InverterContent(c, scope, container, readBusy, msgState)(this) }

            UpdateCard(container = container)

            // Sistema
            HudCard(color = c.grid) {
                SectionTitle("Sistema")
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Box(Modifier.weight(1f)) {
                        // Runs refreshAll on the screen's main-dispatcher scope. These buttons
                        // ignore the busy flags.
                        GhostButton("Actualizar", { scope.launch { refreshAll(container) } })
                    }
                    Box(Modifier.weight(1f)) {
                        // Cierra la sesión igual que "Cerrar sesión".
                        GhostButton("Salir", { scope.launch { container.repo.logout(); onLogout() } })
                    }
                }
            }

            HudCard { SettingsSessionSection(c, scope, container, onLogout) }

            // Shown only while a helper has written a non-null message, and it stays until another
            // message replaces it.
            msg?.let {
                Text(it, color = c.muted, style = MaterialTheme.typography.bodySmall)
            }

            // The version label is read through Updater.currentName with the current context on
            // every composition.
            Text(
                "Realtime Solar v${com.daltaren.realtimesolar.data.Updater.currentName(context)} · Daltaren",
                color = c.muted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 16.dp),
            )
        }
    }
}

/** Texto de reglas si aún no carga la previsión. */
private const val ALARM_RULES_FALLBACK =
    "Suenan con el volumen de alarma (aunque el teléfono esté en silencio) hasta que pulses Entendido:\n" +
        "• Descarga por la tarde: de 2 h antes del atardecer hasta las 22:00, solo sin corriente y cuando el sol " +
        "ya no puede cubrir el consumo (según el pronóstico, una nube pasajera no cuenta), si de la batería salen " +
        "más de 600 W durante 3 minutos. Se repite cada 15 min mientras siga.\n" +
        "• Batería baja: una vez cuando baja del 40 % (vuelve a armarse al subir del 45 %).\n" +
        "• Aire con corriente: cuando hay corriente y el consumo lleva 5 min por debajo de 1.000 W " +
        "(el aire está apagado), para que lo enciendas y mantengas el cuarto frío con la red. " +
        "Recuerda a los 30 min si sigue apagado."

/**
 * Alarmas a pantalla completa: reglas (desde el backend) + estado de permisos del teléfono con
 * acciones para concederlos + botones de prueba (local y por push).
 */
@Composable
private fun AlarmCard(
    container: AppContainer,
    enabled: Boolean,
    rules: String?,
    onMsg: (String) -> Unit,
) {
    // AlarmCard uses its own coroutine scope and its own busy flag. The switch's save and the
    // server test are therefore independent of the screen's mute busy state.
    val c = LocalSolarColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Re-lee el estado de permisos al volver de Ajustes del sistema.
    var tick by remember { mutableIntStateOf(0) }
    // Each resume, including the first one, bumps tick and re-runs Channels.ensure; runCatching
    // discards any failure so the card still renders. The effect must return a pause-or-dispose
    // result, which AlarmCardPauseOrDisposeResult supplies.
    LifecycleResumeEffect(Unit) { tick++; runCatching { Channels.ensure(context) }; AlarmCardPauseOrDisposeResult(this) }
    // The permission check runs again only when tick changes, that is once per resume, and not on
    // every recomposition.
    val status = remember(tick) { AlarmRequirements.check(context) }
    // A non-null value means an alarm is ringing now. All three local test buttons read it to show
    // "Sonando…" and to disable themselves.
    val ringing by AlarmService.active.collectAsState()
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    HudCard(color = c.danger) {
        SectionTitle("Alarmas a pantalla completa", c.danger)
        Spacer(Modifier.height(6.dp))
        // Blank backend text is treated like missing text, so an empty rules string still falls
        // back to ALARM_RULES_FALLBACK.
        Text(
            rules?.takeIf { it.isNotBlank() } ?: ALARM_RULES_FALLBACK,
            color = c.muted,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Sonar como alarma en este teléfono", modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium, color = c.text,
            )
            // checked comes from the preferences flow, not from local state, so the switch moves
            // only once saveAlarmFlag has stored the value and the flow emits it.
            Switch(
                checked = enabled,
                onCheckedChange = { v ->
                    scope.launch { saveAlarmFlag(container, v) }
                },
            )
        }
        if (!enabled) {
            Text("Desactivada: llegará como una notificación urgente normal.",
                style = MaterialTheme.typography.bodySmall, color = c.warn)
        }

        Spacer(Modifier.height(8.dp))
        // The heading summarises status.allOk, while each row below reports its own flag.
        SectionTitle(if (status.allOk) "Permisos del teléfono: todo listo" else "Permisos que faltan en el teléfono")
        Spacer(Modifier.height(4.dp))
        Requirement("Notificaciones", status.notifications) {
            AlarmRequirements.open(context, AlarmRequirements.notificationsIntent(context))
        }
        // The full-screen-over-lock-screen row is only shown on API 34 and later, the levels where
        // that permission can be revoked separately.
        if (Build.VERSION.SDK_INT >= 34) {
            Requirement("Pantalla completa sobre el bloqueo", status.fullScreen) {
                AlarmRequirements.open(context, AlarmRequirements.fullScreenIntent(context))
            }
        }
        Requirement("Batería sin restricciones", status.battery) {
            AlarmRequirements.open(context, AlarmRequirements.batteryIntent(context))
        }
        Requirement("Saltarse \"No molestar\"", status.dnd) {
            AlarmRequirements.open(context, AlarmRequirements.dndIntent())
        }

        Spacer(Modifier.height(10.dp))
        Text("Probar ahora en este teléfono:", color = c.muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each test button starts AlarmService with a different sample payload. The Boolean it
            // returns picks the success or failure message passed to onMsg.
            GhostButton(
                text = if (ringing != null) "Sonando…" else "Descarga",
                onClick = {
                    onMsg(
                        if (AlarmService.start(context, AlarmPayload.sample())) "Sonando: pulsa Entendido para parar"
                        else "No se pudo arrancar la alarma"
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = ringing == null,
            )
            GhostButton(
                text = if (ringing != null) "Sonando…" else "Batería baja",
                onClick = {
                    onMsg(
                        if (AlarmService.start(context, AlarmPayload.sampleSoc())) "Sonando: pulsa Entendido para parar"
                        else "No se pudo arrancar la alarma"
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = ringing == null,
            )
            GhostButton(
                text = if (ringing != null) "Sonando…" else "Aire",
                onClick = {
                    onMsg(
                        if (AlarmService.start(context, AlarmPayload.sampleAc())) "Sonando: pulsa Entendido para parar"
                        else "No se pudo arrancar la alarma"
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = ringing == null,
            )
        }
        Spacer(Modifier.height(6.dp))
        // The busy flag disables this button until sendTestAlarm returns, so only one server test
        // is requested at a time.
        GhostButton(if (busy) "Enviando…" else "Probar en 15 s desde el servidor", {
            // busy is set before the coroutine starts, so a second tap in the same frame already
            // sees the button disabled; busyState is handed on so sendTestAlarm can clear it.
            busy = true
            scope.launch { sendTestAlarm(container, onMsg, busyState) }
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy)
    }
}

/** Fila de un permiso: punto de estado + botón para abrir el ajuste si falta. */
@Composable
private fun Requirement(title: String, granted: Boolean, onGrant: () -> Unit) {
    // Permission rows use a status dot coloured ok or warn. A granted permission shows "OK"; a
    // missing one shows "Permitir", which runs onGrant to open the matching system screen.
    val c = LocalSolarColors.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Dot(if (granted) c.ok else c.warn)
        Spacer(Modifier.width(8.dp))
        Text(title, modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium, color = c.text)
        if (granted) {
            Text("OK", color = c.ok, style = MaterialTheme.typography.labelSmall)
        } else {
            GhostButton("Permitir", onGrant)
        }
    }
}

/** Minutos hasta las próximas 07:00 (como mínimo 1). */
internal fun minutesUntil7(): Int {
    // Uses the device's default time zone through LocalDateTime.now. The result is truncated to
    // whole minutes and floored at 1, so at 06:59:30 it returns 1 instead of 0.
    val now = LocalDateTime.now()
    val seven = now.toLocalDate().atTime(LocalTime.of(7, 0))
        .let { if (it.isAfter(now)) it else it.plusDays(1) }
    return java.time.Duration.between(now, seven).toMinutes().toInt().coerceAtLeast(1)
}

/** Silencia (o reanuda, con 0 minutos) las notificaciones de este teléfono en el servidor. */
internal fun mute(scope: CoroutineScope, container: AppContainer, busy: MutableState<Boolean>, msg: MutableState<String?>, minutes: Int) {
    // A call made while a request is pending is dropped without queueing. busy is set before
    // launching so rapid taps cannot start two requests.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // repo.mute returns an error text, or null on success. On null, the message depends on
        // whether 0 minutes was sent (resume) or a positive duration (mute).
        val err = container.repo.mute(minutes)
        msg.value = err ?: if (minutes == 0) "Notificaciones activadas" else "Silenciadas en este teléfono"
        busy.value = false
    }
}
