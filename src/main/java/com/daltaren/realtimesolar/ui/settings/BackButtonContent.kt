/*
 * Wraps a back-arrow icon button in a composable function object, so it can fill any slot typed
 * `@Composable () -> Unit`. A tap calls `onBack`.
 */
package com.daltaren.realtimesolar.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButtonContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // Accessibility services read the content description aloud for the icon.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
        }
    }
}
