package com.daltaren.realtimesolar.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltaren.realtimesolar.data.AcState
import com.daltaren.realtimesolar.data.Forecast
import com.daltaren.realtimesolar.data.ForecastDay
import com.daltaren.realtimesolar.data.ForecastState
import com.daltaren.realtimesolar.data.LiveState
import com.daltaren.realtimesolar.data.Settings
import com.daltaren.realtimesolar.ui.common.GhostButton
import com.daltaren.realtimesolar.ui.common.HudCard
import com.daltaren.realtimesolar.ui.common.KeyValue
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.common.StatTile
import com.daltaren.realtimesolar.ui.common.ago
import com.daltaren.realtimesolar.ui.common.fmt0
import com.daltaren.realtimesolar.ui.common.fmt1
import com.daltaren.realtimesolar.ui.common.fmtDuration
import com.daltaren.realtimesolar.ui.common.fmtW
import com.daltaren.realtimesolar.ui.theme.LocalSolarColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Pantalla principal: error y aviso más grave arriba, flujo de energía, cifras del inversor y
 * previsión. El aviso de déficit al atardecer lleva hasta la tarjeta de previsión.
 */
@Composable
fun HomeScreen(
    live: LiveState,
    forecast: ForecastState,
    settings: Settings,
    modifier: Modifier = Modifier,
    onAlerts: () -> Unit,
    onSettings: () -> Unit,
    onRefresh: () -> Unit,
) {
    val c = LocalSolarColors.current
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val forecastY = remember { mutableFloatStateOf(0f) }
    val d = live.inverter
    val fc = forecast.bundle?.forecast

    Column(
        modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        live.error?.let { err ->
            HudCard(color = c.danger) {
                Text(err, color = c.danger, style = MaterialTheme.typography.bodyMedium)
                GhostButton("Reintentar", onRefresh)
            }
        }
        forecast.alerts.firstOrNull()?.let { a ->
            HudCard(Modifier.clickable(onClick = onAlerts), color = if (a.rank == 0) c.danger else c.warn) {
                Text(a.title, color = c.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(a.message, color = c.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (settings.mutedUntil > System.currentTimeMillis()) {
            val hm = Instant.ofEpochMilli(settings.mutedUntil).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm"))
            Text("Notificaciones silenciadas hasta las $hm", color = c.warn, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clickable(onClick = onSettings))
        }
        shortfall(fc)?.let { s ->
            HudCard(Modifier.clickable { scope.launch(block = ScrollToForecastLambda(scroll, forecastY)) }, color = c.warn) {
                Text(
                    "${if (s.today) "Hoy" else "Mañana"} la batería llegaría al atardecer al ${fmt0(s.soc)} % (objetivo ${fmt0(s.target)} %)",
                    color = c.warn, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        EnergyFlowCard(d, footer = live.ac?.let { ac -> { KeyValue("Aire", acText(ac)) } })
        if (d != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile("Batería", fmt0(d.batterySoc), "%", c.battery, Modifier.weight(1f), sub = "${fmtW(d.batteryPowerW)} W")
                StatTile("Solar", fmtW(d.pvTotalPower), "W", c.solar, Modifier.weight(1f), sub = "hoy ${fmt1(d.pvDailyGeneration)} kWh")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile("Consumo", fmtW(d.totalConsumptionPower), "W", c.consumption, Modifier.weight(1f),
                    sub = "hoy ${fmt1(d.dailyConsumption)} kWh")
                StatTile("Red", if (d.gridOnline) fmtW(d.gridPowerW) else "—", "W", c.grid, Modifier.weight(1f),
                    sub = if (d.gridOnline) "hoy ${fmt1(d.dailyEnergyBuy)} kWh" else "sin corriente")
            }
        }

        if (fc != null) {
            HudCard(Modifier.onGloballyPositioned { forecastY.floatValue = it.positionInParent().y }, color = c.solar) {
                SectionTitle("Previsión · ${ago(forecast.fetchedAt)}", c.solar)
                fc.today.pvRemainingKwh?.let { KeyValue("Solar que queda hoy", "${fmt1(it)} kWh") }
                fc.today.socAtSunset?.let { KeyValue("Batería al atardecer", "${fmt0(it)} %") }
                fc.today.fullAt?.let { KeyValue("Llena a las", it) }
                fc.todayDay?.let { KeyValue("Hoy", dayText(it)) }
                fc.tomorrowDay?.let { KeyValue("Mañana", dayText(it)) }
                fc.today.socAtSunsetTomorrow?.let { KeyValue("Batería al atardecer mañana", "${fmt0(it)} %") }
            }
        }
    }
}

/** Antes del atardecer cuenta el de hoy; después, el de mañana. */
private fun shortfall(fc: Forecast?): Shortfall? {
    val t = fc?.today ?: return null
    val today = t.beforeSunset == true
    val soc = (if (today) t.socAtSunset else t.socAtSunsetTomorrow) ?: return null
    return if (soc < fc.site.sunsetTargetSoc) Shortfall(soc, fc.site.sunsetTargetSoc, today) else null
}

private fun dayText(d: ForecastDay) = "${fmt1(d.pvExpectedKwh)} kWh · sol ${fmtDuration(d.sunshineHours)}"

private fun acText(ac: AcState) = when {
    ac.isCooling -> "enfriando" + (ac.temp?.let { " a $it °C" } ?: "")
    ac.power -> "encendido"
    else -> "apagado"
}
