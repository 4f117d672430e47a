/*
 * Shared Compose building blocks for a dashboard-style screen, plus text formatters for watts,
 * decimals, elapsed time and durations. HudCard draws the rounded, bordered surface. StatTile
 * fills one with a Label, a BigValue and up to two muted sub-lines. Colours come from the
 * LocalSolarColors composition local, read at the call site. The formatters all use the fixed
 * es-ES locale, so output does not change with the device language.
 */
package com.daltaren.realtimesolar.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.realtimesolar.ui.theme.LocalSolarColors
import com.daltaren.realtimesolar.ui.theme.mono
import java.util.Locale

/**
 * Used by every number formatter below, so decimals use a comma and thousands a dot whatever the
 * device locale is.
 */
private val ES = Locale("es", "ES")

@Composable
fun HudCard(
    modifier: Modifier = Modifier,
    color: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalSolarColors.current
    val shape = RoundedCornerShape(12.dp)
    // An accent color tints the border at 0.35 alpha on dark themes and 0.5 on light ones; with no
    // color the card falls back to the theme's plain border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(
                1.dp,
                color?.copy(alpha = if (c.isDark) 0.35f else 0.5f) ?: c.border,
                shape,
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun SectionTitle(text: String, color: Color = LocalSolarColors.current.muted, modifier: Modifier = Modifier) {
    // The locale is given explicitly so that upper-casing follows Spanish rules rather than the
    // device's case mapping.
    Text(
        text.uppercase(Locale("es")),
        color = color,
        style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 2.sp),
        modifier = modifier,
    )
}

@Composable
fun Label(text: String) {
    Text(
        text.uppercase(Locale("es")),
        color = LocalSolarColors.current.muted,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, letterSpacing = 1.5.sp),
    )
}

@Composable
fun BigValue(value: String, unit: String, color: Color, size: Int = 28) {
    // Bottom alignment plus the unit's 5dp bottom padding keeps the small unit roughly level with
    // the base of the large value.
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
        Text(
            value,
            color = color,
            fontSize = size.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = mono,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // An empty unit skips both the spacer and the text, so the value sits alone.
        if (unit.isNotEmpty()) {
            Spacer(Modifier.width(4.dp))
            Text(
                unit,
                color = LocalSolarColors.current.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 5.dp),
            )
        }
    }
}

@Composable
fun StatTile(
    label: String,
    value: String,
    unit: String,
    color: Color,
    modifier: Modifier = Modifier,
    sub: String? = null,
    sub2: String? = null,
) {
    HudCard(modifier, color = color) {
        Label(label)
        Spacer(Modifier.size(6.dp))
        // Tiles pass 24 instead of BigValue's default 28, for a smaller figure than a standalone
        // BigValue.
        BigValue(value, unit, color, size = 24)
        if (sub != null) {
            Spacer(Modifier.size(4.dp))
            Text(
                sub,
                color = LocalSolarColors.current.muted,
                fontFamily = mono,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // No spacer precedes sub2, so it sits right under sub, or right under the value when sub
        // is null.
        if (sub2 != null) {
            Text(
                sub2,
                color = LocalSolarColors.current.muted,
                fontFamily = mono,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
    ) { Text(text) }
}

@Composable
fun Dot(color: Color, size: Int = 8) {
    // A square spacer clipped to a circle and filled gives a solid dot whose diameter is size in
    // dp.
    Spacer(Modifier.size(size.dp).clip(CircleShape).background(color))
}

@Composable
fun KeyValue(key: String, value: String, color: Color = LocalSolarColors.current.text) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(key, color = LocalSolarColors.current.muted, style = MaterialTheme.typography.bodySmall)
        Text(value, color = color, fontFamily = mono, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Rounds to whole units with grouping, e.g. 12345.6 becomes "12.346"; accepting Number lets Int,
 * Long or Float readings pass straight in.
 */
fun fmtW(w: Number): String = String.format(ES, "%,.0f", w.toDouble())
fun fmt1(v: Double): String = String.format(ES, "%.1f", v)
fun fmt0(v: Double): String = String.format(ES, "%.0f", v)

/**
 * A timestamp of zero or less means never recorded, and a timestamp in the future clamps to zero
 * seconds. Each unit is truncated, e.g. 5,400,000 ms ago gives s = 5400 and "hace 1 h".
 */
fun ago(epochMs: Long, now: Long = System.currentTimeMillis()): String {
    if (epochMs <= 0) return "nunca"
    val s = ((now - epochMs) / 1000).coerceAtLeast(0)
    return when {
        s < 60 -> "hace $s s"
        s < 3600 -> "hace ${s / 60} min"
        s < 86400 -> "hace ${s / 3600} h"
        else -> "hace ${s / 86400} d"
    }
}

/** Convierte horas decimales a texto humano: "10 min", "1h 20m", "2,3 días". */
fun fmtDuration(hours: Double): String {
    // Infinite, NaN, zero or negative durations show a dash.
    if (hours.isInfinite() || hours.isNaN() || hours <= 0.0) return "—"
    if (hours > 96.0) return "+4 días"
    // 24 to 96 hours show as days with one decimal, e.g. 36 hours gives "1,5 días"; exactly 96
    // still lands here as "4,0 días".
    if (hours >= 24.0) return String.format(ES, "%.1f días", hours / 24.0)
    val h = hours.toInt()
    // Minutes are truncated, not rounded, e.g. 1.5 gives "1h 30m", 0.25 gives "15 min", and 1.333
    // gives "1h 19m".
    val m = ((hours - h) * 60).toInt()
    return if (h == 0) "$m min" else "${h}h ${m.toString().padStart(2, '0')}m"
}
