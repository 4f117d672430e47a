package com.daltaren.realtimesolar.ui.home

import androidx.compose.ui.graphics.painter.Painter

/**
 * Private to this file. It bundles the five painters into one value.
 */
private class Painters(
    val sun: Painter,
    val moon: Painter,
    val home: Painter,
    val grid: Painter,
    val bolt: Painter,
)
