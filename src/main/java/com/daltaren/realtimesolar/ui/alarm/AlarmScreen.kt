/*
 * Shows a full-screen alarm built from an AlarmPayload, in one of three modes: AC reminder, low
 * battery, or battery drain as the fallback. AlarmScreen picks the mode from isAc first, then
 * isSoc, and uses it to choose the accent colour, gradient, icon, headline and advice text. It
 * then hands the payload to the matching body composable, which draws a BigNumber and a row of
 * Chips for whichever payload fields are non-null. The three buttons only call onDismiss, onMute
 * and onOpen. The only state the screen holds is the pulse animation, and the icon uses it only
 * while active is true.
 */
package com.daltaren.realtimesolar.ui.alarm

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.realtimesolar.push.AlarmPayload
import com.daltaren.realtimesolar.ui.common.fmtW
import com.daltaren.realtimesolar.ui.theme.mono

// Colores de acento de la alarma (ambos fondos son oscuros).
private val AlarmRed = Color(0xFFFF5470)
/**
 * Amber is shared by all modes for the top label and the time lines, so it does not follow the
 * mode accent.
 */
private val AlarmAmber = Color(0xFFFFB627)
private val AlarmBlue = Color(0xFF38CFFF)
/**
 * Dim and DimBlue are softer tints for captions and chip labels, one per palette.
 */
private val Dim = Color(0xFFD8C2C8)
private val DimBlue = Color(0xFFBFD8E6)

/**
 * Pantalla de alarma a pantalla completa:
 *  - corte / bajón  → rojo, icono de batería, vatios saliendo de la batería.
 *  - SOC bajo       → rojo, porcentaje grande + autonomía estimada.
 *  - AC encendido   → azul, "Hay corriente" + consumo y tiempo apagado.
 *
 * El icono solo pulsa mientras [active] (alarma aún vigente).
 */
@Composable
fun AlarmScreen(
    p: AlarmPayload,
    active: Boolean,
    onDismiss: () -> Unit,
    onMute: () -> Unit,
    onOpen: () -> Unit,
) {
    // Pulso de escala sobre el icono.
    val pulse by rememberInfiniteTransition(label = "pulse").animateFloat(
        0.88f, 1.12f,
        infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "scale",
    )

    // isAc is checked before isSoc in every when below, so a payload with both flags renders as
    // the AC reminder.
    val isAc = p.isAc
    val isSoc = p.isSoc
    // There are only two palettes: blue for AC, and red for both the low-battery and drain modes.
    val accent = if (isAc) AlarmBlue else AlarmRed
    val dimColor = if (isAc) DimBlue else Dim

    // Both gradients end in the same dark bottom colour and differ only in their upper tint.
    val gradient = if (isAc)
        listOf(Color(0xFF0B2E4F), Color(0xFF07182B), Color(0xFF070B14))
    else
        listOf(Color(0xFF4A0D1C), Color(0xFF1A0609), Color(0xFF070B14))

    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(gradient)),
    ) {
        // systemBarsPadding keeps the text and buttons clear of the status and navigation bars,
        // because the background Box fills the whole window.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The test flag takes priority over active, so a test alarm never shows the "ya pasó"
            // label, even when it is inactive.
            Text(
                if (p.test) "PRUEBA · así sonará la alarma real"
                else if (active) "ALARMA" else "ALARMA (ya pasó)",
                color = AlarmAmber,
                fontFamily = mono,
                letterSpacing = 2.sp,
                style = MaterialTheme.typography.labelLarge,
            )
            // This weighted spacer and the one above the buttons share the leftover height
            // equally. That centres the content block and pushes the buttons to the bottom.
            Spacer(Modifier.weight(1f))

            // When inactive the scale stays at 1. The transition keeps running, but its value is
            // ignored.
            Icon(
                if (isAc) Icons.Default.AcUnit else Icons.Default.BatteryAlert,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(104.dp).scale(if (active) pulse else 1f),
            )
            Spacer(Modifier.height(12.dp))

            Text(
                when {
                    isAc -> "Hay corriente: enciende el aire"
                    isSoc -> "Batería baja"
                    else -> "La batería se está gastando"
                },
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )

            // ---- Bloque de datos: cifra grande + chips ----
            when {
                // The body uses the same priority as the headline: AC, then SOC, then drain for
                // everything else.
                isAc -> AcBody(p, accent, dimColor)
                isSoc -> SocBody(p, accent, dimColor)
                else -> DrainBody(p, accent, dimColor)
            }

            Spacer(Modifier.height(18.dp))
            Text(
                when {
                    isAc -> "Enciende el aire y mantén el cuarto frío mientras dure la corriente."
                    isSoc -> "Apaga todo lo que no sea imprescindible: deja nevera y luces."
                    // The payload message replaces the generic drain advice only when battW is
                    // null. For example, a message "X" with battW null shows "X", while battW 500
                    // shows the generic line. The AC and SOC modes never show the message.
                    p.message.isNotBlank() && p.battW == null -> p.message
                    else -> "Apaga el aire, la hornilla, la turbina o la plancha."
                },
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )

            Spacer(Modifier.weight(1f))

            // On the blue accent the button text is dark for contrast; on red it stays white.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().height(64.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accent,
                    contentColor = if (isAc) Color(0xFF04202F) else Color.White,
                ),
            ) { Text(
                "Ya lo apagué",
                fontSize = 18.sp, fontWeight = FontWeight.Bold,
            ) }
            Spacer(Modifier.height(10.dp))
            // Both secondary buttons use weight(1f), so they split the row width evenly.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedButton(
                    onClick = onMute,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) { Text("Ya sé") }
                OutlinedButton(
                    onClick = onOpen,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                ) { Text("Ver energía") }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** Bloque para los eventos de baja (corte/bajón): vatios saliendo + contexto. */
@Composable
private fun DrainBody(payload: AlarmPayload, accent: Color, dim: Color) {
    // The big figure and its caption appear only when battW is known. The chips and the since line
    // render either way.
    payload.battW?.let { w ->
        Spacer(Modifier.height(10.dp))
        BigNumber("${fmtW(w)} W", accent)
        Text("saliendo de la batería", color = dim,
            style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(18.dp))
    // Each chip is skipped when its field is null, so the row can end up empty and leave only the
    // spacer above it.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        payload.soc?.let { Chip("Batería", "$it%", dim) }
        payload.loadW?.let { Chip("Consumo", "${fmtW(it)} W", dim) }
        payload.pvW?.let { Chip("Paneles", "${fmtW(it)} W", dim) }
    }
    // The since value is shown exactly as received, with no time formatting.
    payload.since?.let {
        Spacer(Modifier.height(8.dp))
        Text("Desde las $it", color = AlarmAmber, fontFamily = mono,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/** Bloque para batería baja: porcentaje grande + autonomía estimada. */
@Composable
private fun SocBody(payload: AlarmPayload, accent: Color, dim: Color) {
    // With soc null, the screen goes straight to the chips and the percentage is not shown
    // anywhere.
    payload.soc?.let { soc ->
        Spacer(Modifier.height(10.dp))
        BigNumber("$soc%", accent)
        Text("de batería", color = dim, style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A negative battW means charging. The sign is dropped with abs, so the chip always shows
        // a magnitude: -350 becomes "Cargando" with the value fmtW(350).
        payload.battW?.let { w ->
            val etiqueta = if (w < 0) "Cargando" else "Saliendo"
            Chip(etiqueta, "${fmtW(kotlin.math.abs(w))} W", dim)
        }
        payload.loadW?.let { Chip("Consumo", "${fmtW(it)} W", dim) }
        // grid is a nullable flag: null hides the chip, and true or false maps to "Sí" or "No".
        payload.grid?.let { g -> Chip("Corriente", if (g) "Sí" else "No", dim) }
    }
    // hoursLeft is truncated by toInt, not rounded, so 3.9 shows as "~3 h". The 20 % threshold is
    // fixed text here and is not computed from the payload.
    payload.hoursLeft?.let { horas ->
        Spacer(Modifier.height(8.dp))
        // The time suffix is added only when reserveAt exists; otherwise the string is empty and
        // the sentence ends at "h".
        val alHora = payload.reserveAt?.let { " (a las $it)" } ?: ""
        Text(
            "Con el consumo habitual, al 20 % en ~${horas.toInt()} h$alHora",
            color = AlarmAmber,
            fontFamily = mono,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** Bloque para el recordatorio de AC: desde cuándo hay corriente y cuánto lleva apagado el aire. */
@Composable
private fun AcBody(payload: AlarmPayload, accent: Color, dim: Color) {
    // In AC mode the big figure is the load, not the battery wattage.
    payload.loadW?.let { w ->
        Spacer(Modifier.height(10.dp))
        BigNumber("${fmtW(w)} W", accent)
        Text("de consumo: el aire está apagado", color = dim,
            style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        payload.since?.let { Chip("Corriente desde", it, dim) }
        // offMin is printed as is, with a "min" suffix.
        payload.offMin?.let { Chip("Apagado", "$it min", dim) }
        payload.soc?.let { Chip("Batería", "$it%", dim) }
    }
}

/**
 * Shared headline figure for all three bodies, drawn in the mode accent with the mono family. The
 * line height is set explicitly next to the 64 sp size.
 */
@Composable
private fun BigNumber(text: String, color: Color) {
    Text(
        text,
        color = color,
        fontSize = 64.sp,
        fontWeight = FontWeight.Black,
        fontFamily = mono,
        lineHeight = 68.sp,
    )
}

/**
 * A card with a label above a value, shown in the chip rows of every body. The translucent white
 * fill and border are not tied to a palette, so the same chip works on both gradients.
 */
@Composable
private fun Chip(label: String, value: String, dim: Color) {
    // clip comes before background so the fill follows the rounded corners, and the border is
    // given the same 12 dp shape.
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = dim, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(2.dp))
        // Values are white and semibold in mono, while labels use the dimmer tint passed in, so
        // the number stands out from its caption.
        Text(value, color = Color.White, fontWeight = FontWeight.SemiBold,
            fontFamily = mono, style = MaterialTheme.typography.titleMedium)
    }
}
