package com.daltaren.realtimesolar.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager

/** Canales de notificación de la app; crearlos de nuevo no cambia los que ya existen. */
object Channels {
    const val ALARM = "alarma"

    fun ensure(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(NotificationChannel("alertas", "Alertas", NotificationManager.IMPORTANCE_DEFAULT))
        nm.createNotificationChannel(NotificationChannel("urgente", "Urgente", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel("silencio", "Sin sonido", NotificationManager.IMPORTANCE_LOW))
        // La alarma suena por el flujo de alarma, que el modo silencio no apaga.
        nm.createNotificationChannel(NotificationChannel(ALARM, "Alarmas", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), ALARM_AUDIO)
            enableVibration(true)
            setBypassDnd(true)
        })
    }

    val ALARM_AUDIO: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
}
