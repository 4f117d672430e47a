/*
 * Hosts the app's screen graph and the main screen's top bar. SolarNav picks login or main as the
 * first route from the stored login flag, wires each screen's callbacks to back-stack moves, and
 * opens the alerts route when an external request arrives while logged in. MainScreen collects
 * live readings, forecast and preferences from the container, derives a connection dot, a status
 * line and an unread-alert count, and passes the same state and callbacks to HomeScreen. Refresh
 * actions from the top bar and from HomeScreen both run refreshAll in the screen's coroutine
 * scope.
 */
package com.daltaren.realtimesolar.ui

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.daltaren.realtimesolar.data.AppContainer
import com.daltaren.realtimesolar.data.Connection
import com.daltaren.realtimesolar.ui.alerts.AlertsScreen
import com.daltaren.realtimesolar.ui.common.ago
import com.daltaren.realtimesolar.ui.home.HomeScreen
import com.daltaren.realtimesolar.ui.settings.SettingsScreen
import com.daltaren.realtimesolar.ui.theme.LocalSolarColors
import kotlinx.coroutines.launch

/**
 * Route names shared by the NavHost and every navigate call; a typo in either place would point at
 * a route that does not exist.
 */
private const val LOGIN = "login"
private const val MAIN = "main"
private const val SETTINGS = "settings"
private const val ALERTS = "alerts"

@Composable
fun SolarNav(container: AppContainer, openAlerts: Boolean, onOpened: () -> Unit) {
    val nav = rememberNavController()
    // The prefs flow needs an initial value, so the current snapshot is used until the flow emits.
    val prefs by container.prefs.flow.collectAsState(initial = container.prefs.current)
    // Remembered once, so later changes to loggedIn do not move the start destination; login and
    // logout reach the other route through navigation instead.
    val start = remember { if (container.prefs.current.loggedIn) MAIN else LOGIN }

    NavHost(nav, startDestination = start) {
        // Popping LOGIN inclusively after sign-in leaves MAIN as the only entry, so Back from main
        // does not return to the login form.
        composable(LOGIN) { LoginScreen(container) { nav.navigate(MAIN) { popUpTo(LOGIN) { inclusive = true } } } }
        composable(MAIN) {
            MainScreen(container, { nav.navigate(SETTINGS) }, { nav.navigate(ALERTS) })
        }
        composable(SETTINGS) {
            // On logout, popUpTo(0) inclusive clears the whole back stack before LOGIN is pushed,
            // so Back cannot reach screens from the previous session.
            SettingsScreen(container,
                onBack = { nav.popBackStack() },
                onLogout = { nav.navigate(LOGIN) { popUpTo(0) { inclusive = true } } })
        }
        composable(ALERTS) {
            // AlertsScreen marks the active alerts as seen, which brings the badge to zero.
            AlertsScreen(container, { nav.popBackStack() })
        }
    }

    // Abrir avisos solo cuando se pidió y la sesión está iniciada.
    LaunchedEffect(openAlerts, prefs.loggedIn) {
        // The effect is keyed on both values. A request that arrives before sign-in is held until
        // loggedIn becomes true, and then it runs. launchSingleTop stops a second alerts entry
        // from being stacked when alerts is already on top.
        if (openAlerts && prefs.loggedIn) {
            nav.navigate(ALERTS) { launchSingleTop = true }
            onOpened()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(container: AppContainer, onSettings: () -> Unit, onAlerts: () -> Unit) {
    val c = LocalSolarColors.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // live and forecast are collected without an initial value, which means the repo exposes them
    // as state holders that always have a current value.
    val live by container.repo.live.collectAsState()
    val forecast by container.repo.forecast.collectAsState()
    val settings by container.prefs.flow.collectAsState(initial = container.prefs.current)

    // Pedir permiso de notificaciones al entrar (necesario en Android 13+).
    val notifPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    // Keyed on Unit, so the check runs each time MainScreen enters composition. The result
    // callback is empty, so a denial changes nothing here and the request can come back on a later
    // visit.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                ctx, android.Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            notifPerm.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The when covers all four Connection values and yields a pair: the dot colour and the status
    // text. Only CONNECTED and STALE show how old the last reading is.
    val (dot, statusText) = when (live.connection) {
        Connection.CONNECTED -> c.ok to "En línea · ${ago(live.readAt)}"
        Connection.STALE -> c.warn to "Datos de ${ago(live.readAt)}"
        Connection.OFFLINE -> c.danger to "Sin conexión"
        Connection.CONNECTING -> c.muted to "Conectando…"
    }
    // The unread count is recomputed whenever the forecast or the seenAlerts set changes. That is
    // why opening alerts, which marks them as seen, clears the badge.
    val badge = forecast.unread(settings.seenAlerts)

    Scaffold(
        containerColor = c.background,
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = c.background, titleContentColor = c.text),
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text("Real Time Solar", style = MaterialTheme.typography.titleMedium)
                            Text(statusText, style = MaterialTheme.typography.bodySmall, color = c.muted)
                        }
                    }
                },
                actions = {
                    IconButton(onClick = { scope.launch { refreshAll(container) } }) {
                        Icon(Icons.Outlined.Refresh, "Actualizar")
                    }
                    IconButton(onClick = onAlerts) {
                        BadgedBox(badge = {
                            if (badge > 0) Badge {
                                // The count is capped for display: 3 shows "3", 12 shows "9+", and
                                // 0 shows no Badge at all because of the check above.
                                Text(if (badge > 9) "9+" else badge.toString(), fontSize = 10.sp)
                            }
                        }) { Icon(Icons.Outlined.NotificationsNone, "Avisos") }
                    }
                    IconButton(onClick = onSettings) { Icon(Icons.Outlined.Settings, "Ajustes") }
                },
            )
        },
    ) { pad ->
        HomeScreen(live, forecast, settings, Modifier.padding(pad), onAlerts, onSettings) {
            scope.launch { refreshAll(container) }
        }
    }
}
