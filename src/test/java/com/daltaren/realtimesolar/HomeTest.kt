/*
 * Drives the home screen end to end against the mock server. A live reading fills the battery,
 * grid and climate figures, and a failed read shows its error and offers a retry. A battery
 * shortfall warning scrolls to the forecast card, and both refresh controls read the forecast
 * again. Each test logs in and sets the server's routes before launching, so the first fetch
 * already sees them.
 */
package com.daltaren.realtimesolar

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

/** The live view, the forecast and refresh. */
class HomeTest : AppTest() {
    @Test fun liveReadingFillsTheHomeScreen() {
        loggedIn()
        json("/api/device", deviceJson())
        launch()
        waitText("En línea · hace")
        compose.onNodeWithText("BATERÍA").assertExists()
        compose.onNodeWithText("87").assertExists()
        compose.onNodeWithText("2.400").assertExists()
        compose.onNodeWithText("520 W").assertExists()
        compose.onNodeWithText("enfriando a 24 °C").assertExists()
    }

    @Test fun failedReadShowsTheErrorAndRetries() {
        loggedIn()
        json("/api/device", "{}", 500)
        launch()
        waitText("Error del servidor (HTTP 500)")
        compose.onNodeWithText("Sin conexión").assertExists()
        // The retry is answered with a reading 200 s old, which shows as 3 min.
        json("/api/device", deviceJson(ageSeconds = 200.0))
        compose.onNodeWithText("Reintentar").performClick()
        waitText("Datos de hace 3 min")
    }

    @Test fun shortfallWarningScrollsToTheForecast() {
        loggedIn()
        json("/api/device", deviceJson())
        json("/api/forecast", forecastJson(socAtSunset = 70))
        launch()
        // A forecast battery level of 70 % at sunset, under the 95 % target, raises this warning.
        waitText("Hoy la batería llegaría al atardecer al 70 % (objetivo 95 %)")
        val card = compose.onNodeWithText("PREVISIÓN", substring = true)
        // The forecast card starts outside the visible area; tapping the warning must bring it on
        // screen.
        card.assertIsNotDisplayed()
        compose.onNodeWithText("Hoy la batería", substring = true).performClick()
        compose.waitForIdle()
        card.assertIsDisplayed()
        compose.onNodeWithText("20,1 kWh · sol 7h 30m").assertExists()
        compose.onNodeWithText("12,3 kWh · sol 3h 15m").assertExists()
    }

    @Test fun refreshReadsLiveDataAndForecastAgain() {
        loggedIn()
        json("/api/device", deviceJson())
        json("/api/forecast", forecastJson())
        launch()
        // The forecast is requested once at start, once by the top bar's refresh icon and once by
        // the settings refresh button.
        request("/api/forecast")
        compose.onNodeWithContentDescription("Actualizar").performClick()
        request("/api/forecast")
        openSettings()
        compose.onNodeWithText("Actualizar").performScrollTo().performClick()
        request("/api/forecast")
    }
}
