package com.daltaren.realtimesolar.push

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.daltaren.realtimesolar.MainActivity
import com.daltaren.realtimesolar.ui.alarm.AlarmScreen
import com.daltaren.realtimesolar.ui.theme.SolarTheme

/** La alarma a pantalla completa, también sobre la pantalla de bloqueo. */
class AlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val payload = AlarmPayload.from(intent.extras) ?: return finish()
        setContent {
            val ringing by AlarmService.active.collectAsState()
            SolarTheme {
                AlarmScreen(
                    payload, active = ringing != null,
                    // "Ya lo apagué": para la alarma y cierra.
                    onDismiss = { AlarmService.stop(this); finish() },
                    // "Ya sé": solo deja de sonar; la pantalla queda abierta.
                    onMute = { AlarmService.stop(this) },
                    // "Ver energía": para la alarma y abre la app.
                    onOpen = {
                        AlarmService.stop(this)
                        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        finish()
                    },
                )
            }
        }
    }
}
