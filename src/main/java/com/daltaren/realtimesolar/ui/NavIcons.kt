/*
 * Holds three pre-built composable lambdas that draw Material icons for the navigation UI, each
 * created once through composableLambdaInstance with a fixed key. The refresh and settings lambdas
 * take only the composer and an int, while the alerts lambda also takes a BoxScope receiver, so it
 * fits content slots typed with that scope.
 */
package com.daltaren.realtimesolar.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Icon lambdas shared by the navigation UI.
internal object NavIcons {
    /**
     * refreshIcon and settingsIcon take no receiver. The content descriptions are the text
     * accessibility services read for each icon.
     */
    internal val refreshIcon: Function2<Composer, Int, Any?> = composableLambdaInstance(1646242873, false, @Composable {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Leer ahora"
        )
    })

    /**
     * The BoxScope parameter is unused; it only sets the lambda's type.
     */
    internal val alertsIcon: Function3<BoxScope, Composer, Int, Any?> = composableLambdaInstance(-1843205348, false, @Composable { _: BoxScope ->
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = "Alertas"
        )
    })

    internal val settingsIcon: Function2<Composer, Int, Any?> = composableLambdaInstance(371954945, false, @Composable {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Ajustes"
        )
    })
}
