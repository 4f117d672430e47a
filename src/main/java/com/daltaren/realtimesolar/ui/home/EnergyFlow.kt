package com.daltaren.realtimesolar.ui.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.realtimesolar.data.InverterData
import com.daltaren.realtimesolar.ui.common.SectionTitle
import com.daltaren.realtimesolar.ui.common.fmt0
import com.daltaren.realtimesolar.ui.common.fmtW
import com.daltaren.realtimesolar.ui.theme.LocalSolarColors
import com.daltaren.realtimesolar.ui.theme.mono
import java.time.LocalTime
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

// Tarjeta "Flujo de energía" con la escena animada de Canvas
// (EnergyScene + dibujo de enlaces, nodos, icono del astro y batería).

// Límites para la escala de la animación (W)
private const val PV_CAPACITY_W = 5940f
private const val LOAD_NORMAL_W = 1000f
private const val LOAD_ELEVATED_W = 2200f
private const val LOAD_HIGH_W = 5000f
/**
 * Power at or below this magnitude is treated as no flow by the links, the battery state and the
 * grid tag.
 */
private const val ACTIVITY_W = 25f

// === Composable principal ===

/** Tarjeta "Flujo de energía": cabecera con el estado del inversor y la escena en un
 *  área 1:1 (`EnergyScene`). Si se indica, [footer] se dibuja bajo la escena. */
@Composable
fun EnergyFlowCard(
    data: InverterData?,
    modifier: Modifier = Modifier,
    footer: (@Composable () -> Unit)? = null,
) {
    val c = LocalSolarColors.current
    val shape = RoundedCornerShape(14.dp)
    // Falls back to "Inversor" when the status is empty, and to "Sin datos" without data.
    val status = data?.let { "${it.inverterStatus.ifEmpty { "Inversor" }} · ${fmt0(it.inverterTemp)} °C" } ?: "Sin datos"
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.solar.copy(alpha = if (c.isDark) 0.35f else 0.5f), shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SectionTitle("Flujo de energía", c.solar)
            Text(status, color = c.muted, fontFamily = mono, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(4.dp))
        EnergyScene(data, Modifier.fillMaxWidth().aspectRatio(1f))
        if (footer != null) {
            Spacer(Modifier.height(8.dp))
            footer()
        }
    }
}

// === Escena central ===

/** Escena animada: solar arriba, batería a la izquierda, casa a la derecha y red abajo,
 *  todos enlazados con el sol central. Sin [data] los nodos se muestran apagados. */
@Composable
fun EnergyScene(data: InverterData?, modifier: Modifier = Modifier) {
    val c = LocalSolarColors.current
    val measurer = rememberTextMeasurer()
    val icons = Painters(
        sun = rememberVectorPainter(Icons.Filled.WbSunny),
        moon = rememberVectorPainter(Icons.Filled.NightsStay),
        home = rememberVectorPainter(Icons.Filled.Home),
        grid = rememberVectorPainter(Icons.Filled.ElectricalServices),
        bolt = rememberVectorPainter(Icons.Filled.Bolt),
    )

    // Interpolación suave valor→valor al llegar datos nuevos
    val spec = tween<Float>(durationMillis = 900)
    // Missing data animates towards 0, while noData switches the labels and colours immediately.
    val pv by animateFloatAsState((data?.pvTotalPower ?: 0.0).toFloat(), spec, label = "pv")
    val load by animateFloatAsState((data?.totalConsumptionPower ?: 0.0).toFloat(), spec, label = "load")
    val batt by animateFloatAsState((data?.batteryPowerW ?: 0.0).toFloat(), spec, label = "batt")
    val grid by animateFloatAsState((data?.gridPowerW ?: 0.0).toFloat(), spec, label = "grid")
    val soc by animateFloatAsState((data?.batterySoc ?: 0.0).toFloat(), spec, label = "soc")

    val noData = data == null
    val gridOnline = data?.gridOnline == true
    // Uses the device's local clock. Hours 6 to 18 inclusive count as day, so 18:59 is still day.
    val isDay = LocalTime.now().hour in 6..18

    // Reloj de animación en segundos (0..3600, se reinicia cada hora); se lee dentro del
    // lambda de dibujo.
    val inf = rememberInfiniteTransition(label = "clock")
    // t counts seconds from 0 to 3600 and then restarts at 0. Anything derived from t starts its
    // cycle again at the wrap unless its period divides 3600 s.
    val t by inf.animateFloat(
        0f, 3600f,
        infiniteRepeatable(tween(3_600_000, easing = LinearEasing), RepeatMode.Restart),
        label = "t",
    )

    // Estilos de las etiquetas (constantes; se convierten a px al medir/pintar).
    val labelStyle = TextStyle(color = c.muted, fontSize = 9.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
    // These styles have no colour; each call sets one with copy.
    val valueStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = mono)
    val subStyle = TextStyle(color = c.muted, fontSize = 10.sp, fontFamily = mono)
    val chipStyle = TextStyle(fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = mono, letterSpacing = 0.5.sp)

    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Sizes derive from the shorter side, so the nodes fit even when the modifier does not
        // enforce 1:1.
        val m = min(w, h)
        val sunCenter = Offset(w / 2f, h / 2f)
        val sunR = m * 0.10f
        val r = m * 0.075f
        val solarCenter = Offset(w / 2f, h * 0.12f)
        val battCenter = Offset(w * 0.12f, h / 2f)
        val houseCenter = Offset(w * 0.88f, h / 2f)
        val gridCenter = Offset(w / 2f, h * 0.88f)
        val idle = c.border
        val gap = 10.dp.toPx()

        // --- Anillos y halo de fondo ---
        drawCircle(color = c.border.copy(alpha = 0.5f), radius = m * 0.27f, center = sunCenter, style = Stroke(1.dp.toPx()))
        drawCircle(
            color = c.border.copy(alpha = 0.35f), radius = m * 0.38f, center = sunCenter,
            style = Stroke(1.dp.toPx(), pathEffect = dash(1.dp.toPx(), 9.dp.toPx())),
        )
        val haloR = m * 0.22f
        drawCircle(
            brush = Brush.radialGradient(
                listOf(c.solar.copy(alpha = if (noData) 0.05f else 0.14f), Color.Transparent),
                center = sunCenter, radius = haloR,
            ),
            radius = haloR, center = sunCenter,
        )

        val battColor = when {
            // Exactly 60 % is shown as warn and exactly 20 % as danger, because the comparisons
            // are strict.
            soc > 60f -> c.battery
            soc > 20f -> c.warn
            else -> c.danger
        }
        // Color del consumo: de "consumption" a "danger" entre carga normal y alta
        val loadFrac = min(1f, load / LOAD_HIGH_W)
        // Maps load onto the colour ramp: 1000 W or less is pure consumption colour, 3000 W is
        // halfway, and 5000 W or more is danger colour.
        val loadColor = lerp(c.consumption, c.danger, ((load - LOAD_NORMAL_W) / (LOAD_HIGH_W - LOAD_NORMAL_W)).coerceIn(0f, 1f))

        // --- Enlaces (debajo de los iconos) ---
        // Solar → sol central
        flowLink(
            Offset(solarCenter.x, solarCenter.y + r), Offset(sunCenter.x, sunCenter.y - sunR),
            c.solar, idle, pv, active = !noData && pv > ACTIVITY_W, t, intensity = sqrt(min(1f, pv / PV_CAPACITY_W)),
        )
        // Sol ↔ batería: hacia la batería al cargar, hacia el sol al descargar
        val batStart = Offset(battCenter.x + r, battCenter.y)
        val batEnd = Offset(sunCenter.x - sunR, sunCenter.y)
        // Power within ±ACTIVITY_W (25 W) counts as neither charging nor discharging.
        val charging = !noData && batt > ACTIVITY_W
        val discharging = !noData && batt < -ACTIVITY_W
        val batColor = if (charging) c.battery else c.grid
        // The square root brightens low powers, and the floor of 0.35 keeps small flows visible.
        // 500 W gives about 0.354; 200 W gives 0.22, which is raised to 0.35.
        val batDamp = sqrt(min(1f, abs(batt) / 4000f)).coerceAtLeast(0.35f)
        // When charging, the endpoints are swapped so the motion runs from the sun towards the
        // battery. When neither charging nor discharging, the link is drawn inactive.
        if (charging) flowLink(batEnd, batStart, batColor, idle, batt, true, t, intensity = batDamp, chevrons = true, scale = 1.3f)
        else flowLink(batStart, batEnd, batColor, idle, batt, discharging, t, intensity = batDamp, chevrons = true, scale = 1.3f)
        // Sol → casa
        flowLink(
            Offset(sunCenter.x + sunR, sunCenter.y), Offset(houseCenter.x - r, houseCenter.y),
            loadColor, idle, load, active = !noData && load > ACTIVITY_W, t, intensity = sqrt(loadFrac),
        )
        // Sol ↔ red: dirección según grid_power (W < 0 → sol→red, si no → red→sol); sin corriente → inactiva
        val gridTop = Offset(gridCenter.x, gridCenter.y - r)
        val solBot = Offset(sunCenter.x, sunCenter.y + sunR)
        val gridActive = !noData && gridOnline && abs(grid) > ACTIVITY_W
        // A negative grid value means export, so dots run from the sun to the grid; zero or
        // positive runs from the grid to the sun. The link is only active when the grid is online.
        if (grid < 0f) flowLink(solBot, gridTop, c.grid, idle, grid, gridActive, t) else flowLink(gridTop, solBot, c.grid, idle, grid, gridActive, t)

        // --- Sol central (anillo giratorio) ---
        rotate(t * 25f, sunCenter) {
            drawCircle(
                color = c.solar.copy(alpha = if (noData) 0.15f else 0.45f), radius = sunR + 6.dp.toPx(),
                center = sunCenter, style = Stroke(1.dp.toPx(), pathEffect = dash(4.dp.toPx(), 8.dp.toPx())),
            )
        }
        drawCircle(color = c.surface2, radius = sunR, center = sunCenter)
        drawCircle(color = c.solar.copy(alpha = if (noData) 0.3f else 0.9f), radius = sunR, center = sunCenter, style = Stroke(1.5f.dp.toPx()))
        drawIcon(icons.bolt, sunCenter, sunR * 1.1f, if (noData) c.muted else c.solar)

        // --- Nodo SOLAR ---
        val hSolar = sqrt(min(1f, pv / PV_CAPACITY_W))
        // Night needs both output at or below 30 W and a time outside the day window. The same 30
        // W threshold turns the glow off.
        val night = pv <= 30f && !isDay
        if (!noData && pv > 30f) {
            // With hSolar in [0,1] and the sine term in ±0.15, the glow radius stays between
            // 1.55·r and 2.15·r.
            val glowR = r * (0.3f * hSolar + 1.7f + sin(t * 2f) * 0.15f)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(c.solar.copy(alpha = 0.18f + hSolar * 0.25f), Color.Transparent),
                    center = solarCenter, radius = glowR,
                ),
                radius = glowR, center = solarCenter,
            )
        }
        drawNode(solarCenter, r, c.surface2, c.solar, if (!noData && !night) 0.9f else 0.35f)
        val iconSize = r * 1.1f
        drawIcon(if (night) icons.moon else icons.sun, solarCenter, iconSize, if (night) c.muted else c.solar, if (noData) 0.5f else 1f)
        drawLabel(measurer, "SOLAR", labelStyle, solarCenter.x + r + gap, solarCenter.y - 17.dp.toPx(), false)
        drawLabel(measurer, if (noData) "—" else "${fmtW(pv)} W", valueStyle.copy(color = if (noData) c.muted else c.solar), solarCenter.x + r + gap, solarCenter.y - 3.dp.toPx(), false)
        if (!noData && night) drawLabel(measurer, "noche", subStyle, solarCenter.x + r + gap, solarCenter.y + 15.dp.toPx(), false)

        // --- Nodo BATERÍA ---
        drawBattery(battCenter, r, soc, if (noData) c.muted else battColor, c.surface2, charging, discharging, icons.bolt, t, c.background)
        drawLabel(measurer, "BATERÍA", labelStyle, battCenter.x, battCenter.y + r + 8.dp.toPx(), centered = true)
        drawLabel(measurer, if (noData) "—" else "${soc.roundToInt()} %", valueStyle.copy(color = if (noData) c.muted else battColor), battCenter.x, battCenter.y + r + 21.dp.toPx(), centered = true)
        // Discharge power is negative, so it is negated to print a positive figure.
        if (charging) drawChip(measurer, "CARGANDO ↑ ${fmtW(batt)} W", chipStyle, c.battery, battCenter.x, battCenter.y + r + 42.dp.toPx(), t)
        else if (discharging) drawChip(measurer, "DESCARGANDO ↓ ${fmtW(-batt)} W", chipStyle, c.grid, battCenter.x, battCenter.y + r + 42.dp.toPx(), t)
        else if (!noData) drawLabel(measurer, if (soc >= 99f) "llena" else "reposo", subStyle, battCenter.x, battCenter.y + r + 41.dp.toPx(), centered = true)

        // --- Nodo CASA (su color refleja el consumo en curso) ---
        if (!noData && loadFrac > 0.2f) {   // ondas que crecen con el consumo
            drawCircle(color = loadColor.copy(alpha = loadFrac * 0.14f), radius = r * 1.6f, center = houseCenter)
            repeat(2) { i ->
                val g = (t * 0.55f + i * 0.5f) % 1f
                drawCircle(color = loadColor.copy(alpha = (1f - g) * 0.5f), radius = r + 4.dp.toPx() + g * r * 0.9f, center = houseCenter, style = Stroke(1.25f.dp.toPx()))
            }
        }
        drawNode(houseCenter, r, c.surface2, loadColor, if (!noData && load > ACTIVITY_W) 0.9f else 0.35f)
        drawIcon(icons.home, houseCenter, iconSize, if (noData) c.muted else loadColor)
        drawLabel(measurer, "CASA", labelStyle, houseCenter.x, houseCenter.y + r + 8.dp.toPx(), centered = true)
        drawLabel(measurer, if (noData) "—" else "${fmtW(load)} W", valueStyle.copy(color = if (noData) c.muted else loadColor), houseCenter.x, houseCenter.y + r + 21.dp.toPx(), centered = true)
        val tag = when {
            noData -> ""
            load >= LOAD_HIGH_W -> "muy alto"
            load >= LOAD_ELEVATED_W -> "elevado"
            else -> "normal"
        }
        // The tag takes the load colour from 2200 W; below that it stays muted.
        drawLabel(measurer, tag, subStyle.copy(color = if (load >= LOAD_ELEVATED_W) loadColor else c.muted), houseCenter.x, houseCenter.y + r + 41.dp.toPx(), centered = true)

        // --- Nodo RED ---
        val gridShown = !noData && gridOnline
        val gridAccent = if (gridShown) c.grid else c.muted
        drawNode(gridCenter, r, c.surface2, gridAccent, if (gridActive) 0.9f else 0.35f)
        drawIcon(icons.grid, gridCenter, iconSize, gridAccent, if (gridShown) 1f else 0.5f)
        drawLabel(measurer, "RED", labelStyle, gridCenter.x + r + gap, gridCenter.y - 17.dp.toPx(), false)
        // Shows the magnitude only; the direction is given by the tag underneath.
        val gridText = if (noData) "—" else if (!gridOnline) "SIN CORRIENTE" else "${fmtW(abs(grid))} W"
        drawLabel(
            measurer, gridText,
            if (gridShown) valueStyle.copy(color = c.grid) else valueStyle.copy(color = c.muted, fontSize = 11.sp),
            gridCenter.x + r + gap, gridCenter.y - 3.dp.toPx(), false,
        )
        val gridTag = if (gridShown) {
            // Sign convention: positive means importing and negative means exporting. Within ±25 W
            // the grid is shown as "en espera".
            if (grid > ACTIVITY_W) "importando" else if (grid < -ACTIVITY_W) "exportando" else "en espera"
        } else ""
        drawLabel(measurer, gridTag, subStyle, gridCenter.x + r + gap, gridCenter.y + 15.dp.toPx(), false)
    }
}

// === Primitivas de dibujo (DrawScope) ===

/** Patrón de trazo discontinuo (rayas). `phase` desplaza el patrón de rayas en píxeles. */
private fun dash(on: Float, off: Float, phase: Float = 0f) =
    PathEffect.dashPathEffect(floatArrayOf(on, off), phase)

/** Tubería de potencia: puntos animados entre 2 nodos.
 *  Inactiva → guiones tenues con el color [bg].
 *  `chevrons` = dibuja flechas animadas a lo largo del tubo indicando la dirección.
 *  `intensity` ∈ [0,1] modula el brillo y el tamaño; si falta, se deriva de la potencia.
 *  La velocidad también depende de la potencia. `scale` > 1 agranda la bolita y las chevrons. */
private fun DrawScope.flowLink(
    from: Offset, to: Offset, color: Color, bg: Color,
    powerW: Float, active: Boolean, t: Float,
    intensity: Float? = null,
    chevrons: Boolean = false,
    scale: Float = 1f,
) {
    if (!active) {
        drawLine(color = bg, start = from, end = to, strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round, pathEffect = dash(2.dp.toPx(), 7.dp.toPx()))
        return
    }
    // When no intensity is passed, amp is derived from the power. For example, 2000 W gives
    // sqrt(2000/8000) = 0.5, and 8000 W or more gives 1.
    val amp = (intensity ?: sqrt(min(1f, abs(powerW) / 8000f))).coerceIn(0f, 1f)
    // Capa glow base (grosor y opacidad dependen de amp)
    val glow = 0.10f * amp
    // Capas sólidas debajo de las rayas (auras anchas y tenues)
    drawLine(color = color.copy(alpha = 0.10f + glow), start = from, end = to, strokeWidth = (8f + 5f * amp).dp.toPx(), cap = StrokeCap.Round)
    drawLine(color = color.copy(alpha = 0.16f + glow), start = from, end = to, strokeWidth = (4.5f + 2.5f * amp).dp.toPx(), cap = StrokeCap.Round)
    drawLine(color = color.copy(alpha = 0.55f), start = from, end = to, strokeWidth = (2f + 1.5f * amp).dp.toPx(), cap = StrokeCap.Round)
    // Rayas animadas principales; la velocidad crece con amp
    val seg = 6.dp.toPx()
    val gap = 10.dp.toPx()
    drawLine(
        color = color.copy(alpha = 0.85f), start = from, end = to,
        strokeWidth = (2.5f + amp).dp.toPx(), cap = StrokeCap.Round,
        pathEffect = dash(seg, gap, phase = -(t / (1.1f - amp * 0.5f)) * (seg + gap)),
    )
    // Puntos viajando; grandes (multiplicados por scale) y más rápidos con más potencia
    val dur = 3.4f - (min(abs(powerW), 8000f) / 8000f) * 2.2f
    // amp 0.5 gives 3 + 2 = 5 dots.
    val count = 3 + (amp * 4f).roundToInt()   // 3..7
    val r = (2.4f + amp * 1.8f).dp.toPx() * scale
    for (i in 0 until count) {
        // Each dot advances one full link length every dur seconds. The i/count offset spaces the
        // dots evenly; with 3 dots the offsets are 0, 1/3 and 2/3. t is never negative, so p stays
        // in [0,1).
        val p = (t / dur + i.toFloat() / count) % 1f
        val pt = lerp(from, to, p)
        drawCircle(color.copy(alpha = 0.3f), radius = r * 2.2f, center = pt)   // halo
        drawCircle(color, radius = r, center = pt)
        if (amp > 0.2f) {   // estela detrás cuando hay energía suficiente
            // The trail points sit 3.5 % and 7 % of the link behind the dot. They are skipped
            // while they would land before `from`.
            val pt2 = p - 0.035f
            val pt3 = p - 0.07f
            if (pt2 > 0f) drawCircle(color.copy(alpha = 0.45f), radius = r * 0.62f, center = lerp(from, to, pt2))
            if (pt3 > 0f) drawCircle(color.copy(alpha = 0.22f), radius = r * 0.38f, center = lerp(from, to, pt3))
        }
    }
    if (chevrons) {
        val len = (to - from).getDistance()
        // from == to would divide by zero when normalising the direction, so chevrons are skipped
        // in that case.
        if (len > 0f) {
            val d = (to - from) / len
            // n is the unit perpendicular to the link. The two chevron arms open at ±0.7·chevLen
            // from the line and meet at the tip.
            val n = Offset(-d.y, d.x)
            val chevLen = 7.dp.toPx() * scale
            val chevStroke = 2.4f.dp.toPx()
            for (i in 0 until 3) {
                // Chevrons use the same dur as the dots but are shifted by half a slot, so they
                // fall between three evenly spaced positions.
                val p = (t / dur + (i + 0.5f) / 3f) % 1f
                val tip = lerp(from, to, p)
                val base = tip - d * chevLen
                drawLine(color.copy(alpha = 0.95f), start = base + n * (chevLen * 0.7f), end = tip, strokeWidth = chevStroke, cap = StrokeCap.Round)
                drawLine(color.copy(alpha = 0.95f), start = base - n * (chevLen * 0.7f), end = tip, strokeWidth = chevStroke, cap = StrokeCap.Round)
            }
        }
    }
}

/** Chip pulsante (p. ej. "CARGANDO ↑ …") centrado en (cx, topY). */
private fun DrawScope.drawChip(
    measurer: TextMeasurer, text: String, style: TextStyle, accent: Color,
    cx: Float, topY: Float, t: Float,
) {
    val result = measurer.measure(text, style.copy(color = accent))
    val padX = 7.dp.toPx()
    val padY = 3.dp.toPx()
    val cw = result.size.width + padX * 2
    val ch = result.size.height + padY * 2
    // Keeps the chip 2 dp inside the canvas edges. The coerceAtLeast makes sure the upper bound is
    // never below the lower one, because coerceIn throws on an empty range when the chip is wider
    // than the canvas.
    val x = (cx - cw / 2f).coerceIn(2.dp.toPx(), (size.width - cw - 2.dp.toPx()).coerceAtLeast(2.dp.toPx()))
    // Chip alpha pulses between 0.6 and 1.0 times its base value.
    val pulse = 0.8f + 0.2f * sin(t * 2.5f)
    drawRoundRect(color = accent.copy(alpha = 0.16f * pulse), topLeft = Offset(x, topY), size = Size(cw, ch), cornerRadius = CornerRadius(ch / 2f))
    drawRoundRect(color = accent.copy(alpha = 0.7f * pulse), topLeft = Offset(x, topY), size = Size(cw, ch), cornerRadius = CornerRadius(ch / 2f), style = Stroke(1.dp.toPx()))
    drawText(result, topLeft = Offset(x + padX, topY + padY))
}

/** Nodo circular con borde de acento y anillo interior punteado. */
private fun DrawScope.drawNode(center: Offset, r: Float, bg: Color, stroke: Color, strokeAlpha: Float) {
    drawCircle(color = bg, radius = r, center = center)
    drawCircle(color = stroke.copy(alpha = strokeAlpha), radius = r, center = center, style = Stroke(1.5f.dp.toPx()))
    drawCircle(
        color = stroke.copy(alpha = strokeAlpha * 0.35f), radius = r - 4.dp.toPx(), center = center,
        style = Stroke(0.75f.dp.toPx(), pathEffect = dash(3.dp.toPx(), 5.dp.toPx())),
    )
}

/** Dibuja un icono Material (vector) centrado en [center] con tamaño [sizePx] y color [tint]. */
private fun DrawScope.drawIcon(painter: Painter, center: Offset, sizePx: Float, tint: Color, alpha: Float = 1f) {
    val x = center.x - sizePx / 2f
    val y = center.y - sizePx / 2f
    translate(x, y) {
        // The tint filter replaces the vector's own colours with the tint.
        with(painter) { draw(Size(sizePx, sizePx), alpha, ColorFilter.tint(tint)) }
    }
}

/** Texto medido y dibujado directamente sobre el Canvas. Si [centered] es true, el punto
 *  [x] es el centro horizontal del texto; si no, el borde izquierdo. [y] es la esquina
 *  superior del texto. */
private fun DrawScope.drawLabel(measurer: TextMeasurer, text: String, style: TextStyle, x: Float, y: Float, centered: Boolean) {
    // Empty text is skipped. The scene passes "" for the house tag without data and for the grid
    // tag when offline.
    if (text.isEmpty()) return
    val result = measurer.measure(text, style)
    val left = if (centered) x - result.size.width / 2f else x
    drawText(result, topLeft = Offset(left, y))
}

/** Batería vertical: borne arriba y cuerpo de esquinas redondeadas con relleno que sube
 *  desde abajo según [pct] (0..100). Al cargar o descargar el relleno pulsa y una franja
 *  clara lo recorre (hacia arriba al cargar, hacia abajo al descargar); encima se dibuja
 *  el rayo (carga) o una flecha hacia abajo (descarga). */
private fun DrawScope.drawBattery(
    center: Offset, r: Float, pct: Float, color: Color, innerBg: Color,
    charging: Boolean, discharging: Boolean,
    boltPainter: Painter, t: Float, boltTint: Color,
) {
    val bw = r * 1.05f       // ancho del cuerpo
    val bh = r * 1.65f       // alto del cuerpo
    val x0 = center.x - bw / 2f
    // The body sits 0.08·r below the centre, and the 4 dp terminal is drawn above y0.
    val y0 = center.y - bh / 2f + r * 0.08f
    val bodyCorner = CornerRadius(3.dp.toPx())

    // 1. Borne
    drawRoundRect(
        color = color.copy(alpha = 0.8f),
        topLeft = Offset(center.x - bw * 0.22f, y0 - 4.dp.toPx()),
        size = Size(bw * 0.44f, 4.dp.toPx()),
        cornerRadius = bodyCorner,
    )
    // 2. Cuerpo y borde
    drawRoundRect(color = innerBg, topLeft = Offset(x0, y0), size = Size(bw, bh), cornerRadius = bodyCorner)
    drawRoundRect(color = color.copy(alpha = 0.9f), topLeft = Offset(x0, y0), size = Size(bw, bh), cornerRadius = bodyCorner, style = Stroke(1.5f.dp.toPx()))
    // 3. Relleno según el porcentaje
    val pad = 3.dp.toPx()
    // pct is clamped to 0..100. At 50 % the fill covers half of the body height minus the 3 dp
    // padding at top and bottom.
    val fillH = (bh - pad * 2f) * (pct / 100f).coerceIn(0f, 1f)
    // While charging or discharging, the fill alpha pulses between 0.5 and 1.0 times 0.85. At rest
    // it stays steady.
    val pulse = if (!charging && !discharging) 1f else sin(t * 3f) * 0.25f + 0.75f
    val fillTop = y0 + bh - pad - fillH
    if (fillH > 0f) {
        drawRoundRect(
            color = color.copy(alpha = pulse * 0.85f),
            topLeft = Offset(x0 + pad, fillTop),
            size = Size(bw - pad * 2f, fillH),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
        // Franja clara que recorre el relleno
        if ((charging || discharging) && fillH > 6.dp.toPx()) {
            // pos 0 is the top of the fill and pos 1 the bottom. Charging runs pos from 1 to 0, so
            // the band moves upward; one pass takes about 1.67 s.
            val p = (t * 0.6f) % 1f
            val pos = if (charging) 1f - p else p
            val band = 3.dp.toPx()
            drawRoundRect(
                color = Color.White.copy(alpha = 0.35f),
                topLeft = Offset(x0 + pad, fillTop + (fillH - band) * pos),
                size = Size(bw - pad * 2f, band),
                cornerRadius = CornerRadius(1.dp.toPx()),
            )
        }
    }
    // 4. Icono de estado: rayo al cargar, flecha hacia abajo al descargar
    if (charging) {
        drawIcon(boltPainter, center, r * 0.9f, boltTint)
    }
    if (discharging) {
        val arm = r * 0.28f
        val tipY = center.y + arm
        // armY equals center.y, and the tip sits one arm length below it. The shaft starts at
        // center.y − arm.
        val armY = tipY - arm
        drawLine(boltTint, Offset(center.x - arm, armY), Offset(center.x, tipY), strokeWidth = 2.5f.dp.toPx(), cap = StrokeCap.Round)
        drawLine(boltTint, Offset(center.x + arm, armY), Offset(center.x, tipY), strokeWidth = 2.5f.dp.toPx(), cap = StrokeCap.Round)
        drawLine(boltTint, Offset(center.x, tipY - arm * 2f), Offset(center.x, tipY), strokeWidth = 2.5f.dp.toPx(), cap = StrokeCap.Round)
    }
}
