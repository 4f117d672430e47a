/*
 * Routes Firebase Cloud Messaging callbacks: refreshed tokens go to the container's fcm on an IO
 * coroutine, and each incoming message becomes an alarm or a notification chosen from its data
 * fields.
 */
package com.daltaren.realtimesolar.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.daltaren.realtimesolar.solarApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles FCM token refreshes and incoming pushes. Title and text are taken from the
 * data payload first and fall back to the notification payload.
 */
class SolarMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val container = solarApp.container
        CoroutineScope(Dispatchers.IO).launch { container.fcm.onToken(token) }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val d = msg.data
        val title = d["title"] ?: msg.notification?.title ?: "Realtime Solar"
        val text = d["message"] ?: msg.notification?.body ?: ""
        val key = d["key"] ?: "alert"
        val sev = d["severity"] ?: "info"
        // Only the exact string "1" turns on alarm, urgent or silent handling; absent keys count
        // as off.
        val alarm = d["alarm"] == "1"

        if (alarm) {
            val payload = AlarmPayload.fromData(d)
            if (solarApp.container.prefs.current.alarmEnabled && payload.fresh) {
                // If AlarmService.start returns false, the alarm is shown as a fallback
                // notification instead.
                if (!AlarmService.start(this, payload)) Notifier.showAlarmFallback(this, payload)
            } else {
                Notifier.show(this, "urgente", title, text, key, sev)
            }
            return
        }
        val channel = when {
            // Urgent is checked first, so a message with both flags goes to urgente.
            d["urgent"] == "1" -> "urgente"
            d["silent"] == "1" -> "silencio"
            else -> "alertas"
        }
        Notifier.show(this, channel, title, text, key, sev)
    }
}
