package com.daltaren.realtimesolar.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Servicio en primer plano que hace sonar la alarma (flujo de alarma, en bucle, con vibración) y
 * muestra la notificación a pantalla completa que abre [AlarmActivity].
 */
class AlarmService : Service() {
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val payload = AlarmPayload.from(intent?.extras)
        if (payload == null) { stopSelf(); return START_NOT_STICKY }
        Channels.ensure(this)
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, Notifier.alarm(this, Channels.ALARM, payload).setOngoing(true).build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
        // Una alarma nueva sustituye a la que sonaba.
        quiet()
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
            audioAttributes = Channels.ALARM_AUDIO
            isLooping = true
            play()
        }
        vibrator = getSystemService(Vibrator::class.java)?.apply {
            vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
        }
        _active.value = payload
        return START_NOT_STICKY
    }

    private fun quiet() {
        ringtone?.stop(); ringtone = null
        vibrator?.cancel(); vibrator = null
    }

    override fun onDestroy() {
        quiet()
        _active.value = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 4242
        private val _active = MutableStateFlow<AlarmPayload?>(null)

        /** La alarma que suena ahora, o null. */
        val active: StateFlow<AlarmPayload?> = _active.asStateFlow()

        /** false si el sistema no deja arrancar el servicio. */
        fun start(ctx: Context, payload: AlarmPayload): Boolean = runCatching {
            ctx.startForegroundService(Intent(ctx, AlarmService::class.java).putExtras(payload.toBundle())) != null
        }.getOrDefault(false)

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, AlarmService::class.java))
        }
    }
}
