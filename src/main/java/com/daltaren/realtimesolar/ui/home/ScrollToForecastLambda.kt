/*
 * Animates a ScrollState to the forecast card's recorded vertical offset, run as a suspend lambda.
 */
package com.daltaren.realtimesolar.ui.home

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

/** Scrolls to the forecast card. */
internal class ScrollToForecastLambda(
    private val scroll: ScrollState,
    private val forecastY: MutableFloatState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Lands 8 pixels above the card; a y of 5 gives -3, clamped to 0.
        scroll.animateScrollTo((forecastY.floatValue - 8).toInt().coerceAtLeast(0))
    }
}
