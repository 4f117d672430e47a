/*
 * Exercises the push path through the messaging service. Ordinary pushes become notifications
 * whose channel depends on the urgent and silent flags. Alarm pushes start the foreground alarm
 * service when alarms are on and the push is recent, and otherwise become urgent notifications. It
 * also opens the alarm screen with sample payloads to check what its buttons stop and open, and
 * follows the push token from its arrival before login through registration with the server.
 * Notifications are looked up with the push key as tag and id 0.
 */
package com.daltaren.realtimesolar

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.daltaren.realtimesolar.push.AlarmActivity
import com.daltaren.realtimesolar.push.AlarmPayload
import com.daltaren.realtimesolar.push.AlarmService
import com.daltaren.realtimesolar.push.Notifier
import com.daltaren.realtimesolar.push.SolarMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push notifications, push alarms, the alarm screen and the push token. */
class PushTest : AppTest() {
    /**
     * A getter, so each use reads the notification manager of the current test's application.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Created on first use, so tests that never push do not set up the service.
     */
    private val messaging by lazy { Robolectric.setupService(SolarMessagingService::class.java) }

    /**
     * Builds a data-only message from the pairs and hands it straight to the service's receive
     * callback.
     */
    private fun push(vararg data: Pair<String, String>) =
        messaging.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())

    /**
     * A low-battery alarm push; the timestamp defaults to now, which keeps it fresh unless a test
     * passes an older one.
     */
    private fun alarm(key: String, ts: OffsetDateTime = OffsetDateTime.now()) =
        push("alarm" to "1", "key" to key, "kind" to "soc", "title" to "Batería baja", "soc" to "39", "ts" to ts.toString())

    @Test fun pushShowsANotificationOnItsChannelAndItsTapOpensAlerts() {
        loggedIn()
        // Urgent wins over silent: this push lands on the urgent channel.
        push("key" to "grid_off", "title" to "Se fue la corriente", "urgent" to "1", "silent" to "1")
        push("key" to "morning", "title" to "Resumen matutino", "silent" to "1")
        push("key" to "rain_soon", "title" to "Lluvia próxima")
        assertEquals("urgente", nm.getNotification("grid_off", 0).channelId)
        assertEquals("silencio", nm.getNotification("morning", 0).channelId)
        val n = nm.getNotification("rain_soon", 0)
        assertEquals("alertas", n.channelId)
        // Launching the app with the notification's saved tap intent must land on the alerts
        // screen.
        launch(shadowOf(n.contentIntent).savedIntent)
        waitText("ACTIVAS AHORA")
    }

    @Test fun freshAlarmPushRingsFullScreen() {
        alarm("soc_alarm40")
        // The alarm push only asks for the service; the test builds it from the started intent and
        // runs its start command by hand.
        val service = Robolectric.buildService(AlarmService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals("soc", AlarmService.active.value!!.kind)
        // The foreground notification's full-screen intent is what opens the alarm screen.
        val screen = shadowOf(shadowOf(service).lastForegroundNotification.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, screen.component!!.className)
        // Destroying the service clears the shared active payload.
        service.onDestroy()
        assertNull(AlarmService.active.value)
    }

    /**
     * With alarms off, or with a push eleven minutes old, no service starts and each push becomes
     * an urgent notification under its own key.
     */
    @Test fun alarmPushWhenOffOrStaleIsAnUrgentNotification() {
        runBlocking { container.prefs.update { it.copy(alarmEnabled = false) } }
        alarm("off")
        runBlocking { container.prefs.update { it.copy(alarmEnabled = true) } }
        alarm("stale", OffsetDateTime.now().minusMinutes(11))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("urgente", nm.getNotification("off", 0).channelId)
        assertEquals("urgente", nm.getNotification("stale", 0).channelId)
    }

    @Test fun fallbackForAFailedStartIsUrgentAndStillOpensTheAlarmFullScreen() {
        Notifier.showAlarmFallback(app, AlarmPayload.sampleAc())
        val n = nm.getNotification("test_alarm", 0)
        assertEquals("urgente", n.channelId)
        // The fallback still carries the payload in its full-screen intent's extras, so the alarm
        // screen gets the right kind.
        assertEquals(AlarmPayload.KIND_AC, AlarmPayload.from(shadowOf(n.fullScreenIntent).savedIntent.extras)!!.kind)
    }

    @Test fun alarmScreenShowsItsKindAndItsButtonsStopTheRinging() {
        fun open(p: AlarmPayload) = ActivityScenario.launch<AlarmActivity>(Intent(app, AlarmActivity::class.java).putExtras(p.toBundle()))
        // isFinishing is read inside onActivity, on the activity's thread, and copied out.
        fun finishing(s: ActivityScenario<AlarmActivity>): Boolean { var f = false; s.onActivity { f = it.isFinishing }; return f }
        open(AlarmPayload.sample()).use { waitText("La batería se está gastando") }
        open(AlarmPayload.sampleSoc()).use { waitText("Batería baja") }
        open(AlarmPayload.sampleAc()).use { s ->
            waitText("Hay corriente: enciende el aire")
            compose.onNodeWithText("Ya sé").performClick()
            // "Ya sé" only stops the ringing service and leaves the screen open; "Ver energía"
            // then opens the main activity and finishes this one.
            assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            assertFalse(finishing(s))
            compose.onNodeWithText("Ver energía").performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            assertTrue(finishing(s))
        }
        open(AlarmPayload.sample()).use { s ->
            waitText("Ya lo apagué")
            // On the drain sample, "Ya lo apagué" both stops the service and closes the screen.
            compose.onNodeWithText("Ya lo apagué").performClick()
            assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            assertTrue(finishing(s))
        }
    }

    @Test fun tokenIsStoredThenRegisteredAfterLoginAndOnEachNewToken() {
        json("/api/mobile/me", "{}")
        json("/api/mobile/register", "{}")
        // The token arrives before login, when there is no server to register with, so it can only
        // be stored.
        messaging.onNewToken("tok-1")
        // Saving is not immediate, so the test waits until prefs hold the token.
        until { container.prefs.current.fcmToken == "tok-1" }
        launch()
        waitText("Entrar")
        compose.onNodeWithText("Servidor").performTextReplacement(server.url("/").toString())
        compose.onNodeWithText("Clave de la app").performTextInput("key")
        compose.onNodeWithText("Nombre de este teléfono").performTextInput("Pixel")
        compose.onNodeWithText("Entrar").performClick()
        // Logging in registers the stored token together with the phone name and the app version.
        val body = request("/api/mobile/register").body.readUtf8()
        assertTrue(body, body.contains("\"token\":\"tok-1\"") && body.contains("\"name\":\"Pixel\"") && body.contains("\"appVersion\":\"1.0\""))
        // A later token is registered again at once, without a new login.
        messaging.onNewToken("tok-2")
        assertTrue(request("/api/mobile/register").body.readUtf8().contains("tok-2"))
        openSettings()
        // The settings screen then reports the push as registered.
        waitText("registradas")
    }
}
