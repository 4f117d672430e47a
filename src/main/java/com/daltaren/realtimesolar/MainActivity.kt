package com.daltaren.realtimesolar

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.daltaren.realtimesolar.ui.SolarNav
import com.daltaren.realtimesolar.ui.theme.SolarTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /** Lo pide la notificación tocada (Notifier); SolarNav lo limpia al abrir los avisos. */
    private var openAlerts by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = solarApp.container
        openAlerts = intent.getBooleanExtra(EXTRA_OPEN_ALERTS, false)
        lifecycleScope.launch {
            // Lo último guardado se pinta enseguida, marcado como caché.
            container.repo.loadCache()
            if (container.prefs.current.loggedIn) container.repo.checkUpdateIfDue()
        }
        // El sondeo corre solo mientras la actividad está visible.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { container.repo.pollLoop() } }
        setContent {
            SolarTheme { SolarNav(container, openAlerts) { openAlerts = false } }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_ALERTS, false)) openAlerts = true
    }

    companion object {
        const val EXTRA_OPEN_ALERTS = "open_alerts"
    }
}
