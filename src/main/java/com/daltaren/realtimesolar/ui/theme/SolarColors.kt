/*
 * Holds one app palette as a value: a dark flag plus named colors for surfaces, text, energy flows
 * and status levels.
 */
package com.daltaren.realtimesolar.ui.theme

import androidx.compose.ui.graphics.Color

data class SolarColors(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surface2: Color,
    val border: Color,
    val text: Color,
    val muted: Color,
    val solar: Color,
    val battery: Color,
    val consumption: Color,
    val grid: Color,
    val violet: Color,
    val ok: Color,
    val warn: Color,
    val danger: Color,
)
