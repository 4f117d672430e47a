package com.daltaren.realtimesolar.ui.home

import androidx.compose.ui.graphics.painter.Painter

/**
 * Bundles the five painters into one value.
 */
internal class Painters(
    val sun: Painter,
    val moon: Painter,
    val home: Painter,
    val grid: Painter,
    val bolt: Painter,
)
