/*
 * Drives the settings screen against the mock server. It covers muting and resuming alerts, the
 * alarm switch, the permission rows, the local and server alarm tests, a forced inverter read and
 * the server card. It also covers the update check with its download and install, logout and the
 * installation card. Most tests start from settings, which logs in with a token, serves a device
 * reading and opens the screen. Taps go through click, which scrolls to the row first.
 */
package com.daltaren.realtimesolar

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings as SystemSettings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.daltaren.realtimesolar.push.AlarmPayload
import com.daltaren.realtimesolar.push.AlarmService
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The settings screen. */
class SettingsTest : AppTest() {
    /**
     * An empty token stands for a phone that has no push token yet.
     */
    private fun settings(token: String = "tok") = loggedIn(token).let {
        json("/api/device", deviceJson())
        launch().also { openSettings() }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun muteAndResumeWithTheStatusLabel() {
        // The mute route answers with the minutes it was sent: 0 gives a null time, anything else
        // now plus those minutes. The body is cloned because reading it consumes it, and the test
        // reads it again later through request.
        routes["/api/mobile/mute"] = { r ->
            val minutes = Regex("\"minutes\":(\\d+)").find(r.body.clone().readUtf8())!!.groupValues[1].toLong()
            val until = if (minutes == 0L) "null" else "\"${OffsetDateTime.now().plusMinutes(minutes)}\""
            MockResponse().setBody("""{"success":true,"device":{"mutedUntil":$until}}""")
        }
        settings()
        // The 4 h button sends 240 minutes.
        click("4 h")
        waitText("Estado: Silenciadas hasta las")
        assertTrue(request("/api/mobile/mute").body.readUtf8().contains("\"minutes\":240"))
        click("Reanudar")
        waitText("Estado: Activas")
        // Resuming sends 0, the server answers null, and the stored time goes back to 0.
        assertEquals(0L, container.prefs.current.mutedUntil)
    }

    @Test fun muteWithoutTokenSaysSo() {
        // Without a token the mute is refused with a message on screen.
        settings(token = "")
        click("1 h")
        waitText("Este teléfono aún no tiene token de notificaciones")
    }

    @Test fun alarmSwitchTurnsTheAlarmOff() {
        settings()
        // The alarm switch is the only toggleable node, so onNode finds it without a text.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitText("Desactivada: llegará como una notificación urgente normal.")
        assertFalse(container.prefs.current.alarmEnabled)
    }

    @Test fun permissionRowsOpenTheSystemScreenAndReadAgainOnReturn() {
        // Policy access is granted up front, so that row is not counted among the missing ones.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        val scenario = settings()
        waitText("Permisos que faltan en el teléfono".uppercase())
        // Each missing permission shows one Permitir button, so the count drops when a grant is
        // read back.
        fun missing() = compose.onAllNodesWithText("Permitir").fetchSemanticsNodes().size
        val before = missing()
        // The grant button on the battery row.
        val row = compose.onNodeWithText("Batería sin restricciones").performScrollTo().fetchSemanticsNode().boundsInRoot
        compose.onNode(hasText("Permitir") and SemanticsMatcher("on the row") { it.boundsInRoot.center.y in row.top..row.bottom })
            .performClick()
        assertEquals(SystemSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Leaving the resumed state and coming back makes the screen read the permissions again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        until { missing() == before - 1 }
    }

    @Test fun localAlarmTestsRingTheSamples() {
        settings()
        // Each sample button starts the alarm service, and the started intent carries the sample
        // payload in its extras.
        fun ring(button: String): Intent = click(button).let { shadowOf(app).nextStartedService }
        assertEquals(AlarmPayload.KIND_DRAIN, AlarmPayload.from(ring("Descarga").extras)!!.kind)
        assertEquals(AlarmPayload.KIND_SOC, AlarmPayload.from(ring("Batería baja").extras)!!.kind)
        val service = Robolectric.buildService(AlarmService::class.java, ring("Aire")).create().startCommand(0, 1).get()
        // While the service rings, the screen shows Sonando… three times.
        until { compose.onAllNodesWithText("Sonando…").fetchSemanticsNodes().size == 3 }
        assertEquals(AlarmPayload.KIND_AC, AlarmService.active.value!!.kind)
        service.onDestroy()
    }

    @Test fun serverAlarmTestAsksForAPushIn15Seconds() {
        json("/api/mobile/push/test", """{"success":true,"scheduled":1}""")
        settings()
        click("Probar en 15 s desde el servidor")
        val body = request("/api/mobile/push/test").body.readUtf8()
        // The server test sends this phone's token and a 15 s delay.
        assertTrue(body, body.contains("\"token\":\"tok\"") && body.contains("\"delay\":15"))
        waitText("Enviada. Bloquea el teléfono")
    }

    @Test fun forcedInverterReadShowsTheResultOrTheError() {
        settings()
        // Only the forced read carries live=1 and fails with 503; plain reads still succeed.
        routes["/api/device"] = { r ->
            if (r.requestUrl!!.queryParameter("live") == "1") MockResponse().setResponseCode(503) else MockResponse().setBody(deviceJson())
        }
        click("Leer ahora")
        waitText("Inversor no disponible")
        json("/api/device", deviceJson())
        click("Leer ahora")
        waitText("Lectura actualizada")
    }

    @Test fun serverCardShowsUrlPhoneAndPush() {
        settings(token = "")
        compose.onNodeWithText(server.url("/").toString().trimEnd('/')).assertExists()
        compose.onNodeWithText("Pixel").assertExists()
        compose.onNodeWithText("sin registrar").assertExists()
    }

    @Test fun updateIsCheckedAtStartAndByHandThenDownloadedAndInstalled() {
        // The check at start fails with 500; the request confirms it ran before any tap.
        json("/api/mobile/app/latest", "{}", 500)
        settings()
        request("/api/mobile/app/latest")
        click("Buscar actualización")
        waitText("No se pudo comprobar.")
        json("/api/mobile/app/latest", """{"versionCode":1,"versionName":"1.0"}""")
        click("Buscar actualización")
        // Version code 1 is not newer than the installed app.
        waitText("Estás en la última versión.")
        val url = server.url("/app.apk").toString()
        json("/api/mobile/app/latest", """{"versionCode":2,"versionName":"2.0","url":"$url"}""")
        click("Buscar actualización")
        waitText("Nueva versión disponible: v2.0")
        click("Actualizar a v2.0")
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The download is handed to the system DownloadManager; the test waits for its one request
        // and checks the URL.
        until { dm.requestCount == 1 }
        val download = shadowOf(dm.getRequest(0))
        assertEquals(url, download.uri.toString())
        // Marking the download successful leads the screen to ask for the unknown apps permission
        // before installing.
        download.status = DownloadManager.STATUS_SUCCESSFUL
        waitText("Permite \"instalar apps desconocidas\"")
        // Once installs are allowed, Instalar opens the downloaded file through the app's
        // FileProvider.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("Instalar")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.daltaren.realtimesolar.fileprovider/updates/update.apk", install.data.toString())
    }

    @Test fun logoutUnregistersClearsTheSessionAndReturnsToLogin() {
        json("/api/mobile/device", """{"success":true}""")
        // A cached reading is stored first, so the test can see logout clear it.
        runBlocking { container.prefs.cacheDevice(deviceJson(), 1L) }
        settings()
        click("Cerrar sesión")
        val r = request("/api/mobile/device")
        assertEquals("DELETE", r.method)
        // Logout unregisters with a DELETE carrying the token, then clears the session and the
        // cached reading.
        assertEquals("""{"token":"tok"}""", r.body.readUtf8())
        waitText("Entrar")
        assertFalse(container.prefs.current.loggedIn)
        assertNull(runBlocking { container.prefs.cachedDevice() })
    }

    @Test fun installationCardAndVersionLine() {
        // A water heater switched on by hand shows as manual on the installation card.
        runBlocking { container.prefs.update { it.copy(waterHeaterOnManually = true) } }
        settings()
        compose.onNodeWithText("manual").assertExists()
        // performScrollTo fails when no node matches, so this also checks that the version line
        // exists.
        compose.onNodeWithText("Realtime Solar v1.0 · Daltaren").performScrollTo()
    }
}
