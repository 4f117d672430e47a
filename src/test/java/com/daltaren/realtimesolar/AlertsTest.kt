package com.daltaren.realtimesolar

import android.app.NotificationManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.daltaren.realtimesolar.push.Notifier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The alerts badge and screen. */
class AlertsTest : AppTest() {
    private val alerts = (1..10).joinToString(",", "[", "]") { """{"key":"a$it","title":"Aviso $it","message":"m$it"}""" }

    @Test fun badgeCountsUnseenAlertsAndTheScreenMarksThemSeen() {
        loggedIn()
        json("/api/device", deviceJson())
        json("/api/forecast", forecastJson(alerts = alerts))
        json("/api/mobile/alerts/history", """{"alerts":[{"key":"grid_off","sentAt":"2026-12-01T10:00:00Z","message":"Sin red"}]}""")
        launch()
        waitText("9+")
        Notifier.show(app, "alertas", "Aviso", "texto", "a1", "info")
        compose.onNodeWithContentDescription("Avisos").performClick()
        waitText("ACTIVAS AHORA")
        compose.onNodeWithText("Aviso 1").assertExists()
        until { container.prefs.current.seenAlerts.size == 10 }
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Se fue la corriente"))
        compose.onNodeWithText("Sin red").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        waitText("Real Time Solar")
        compose.onNodeWithText("9+").assertDoesNotExist()
    }

    @Test fun historyErrorIsShownInPlace() {
        loggedIn()
        json("/api/mobile/alerts/history", "{}", 500)
        launch()
        waitDesc("Avisos")
        compose.onNodeWithContentDescription("Avisos").performClick()
        waitText("Error del servidor (HTTP 500)")
    }
}
