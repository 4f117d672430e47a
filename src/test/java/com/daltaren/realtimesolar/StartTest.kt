/*
 * Checks what the app shows at start: the login screen on a first run, and the cached reading and
 * forecast at once for a saved session even when the server has none. It also checks that the
 * login form tests the key before it opens home.
 */
package com.daltaren.realtimesolar

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start and the login. */
class StartTest : AppTest() {
    @Test fun firstStartShowsLogin() {
        assertEquals("Realtime Solar", app.getString(R.string.app_name))
        launch()
        waitText("Entrar")
        compose.onNodeWithText("Clave de la app").assertExists()
    }

    @Test fun savedSessionShowsCachedReadingAndForecastAtOnce() {
        loggedIn()
        runBlocking {
            // Both caches are stored 150 s old, which shows as 2 min.
            container.prefs.cacheDevice(deviceJson(), System.currentTimeMillis() - 150_000)
            container.prefs.cacheForecast(forecastJson(), System.currentTimeMillis() - 150_000)
        }
        // The server has no reading now: what shows comes from the cache.
        json("/api/device", "{}", 503)
        launch()
        waitText("Datos de hace 2 min")
        compose.onNodeWithText("87").assertExists()
        compose.onNodeWithText("PREVISIÓN · HACE 2 MIN").assertExists()
    }

    @Test fun loginChecksTheKeyThenOpensHome() {
        // Only the X-App-Key header "good" is accepted; any other key gets 401.
        routes["/api/mobile/me"] = { r ->
            if (r.getHeader("X-App-Key") == "good") MockResponse().setBody("{\"success\":true}") else MockResponse().setResponseCode(401)
        }
        launch()
        waitText("Entrar")
        compose.onNodeWithText("Servidor").performTextReplacement(server.url("/").toString())
        compose.onNodeWithText("Nombre de este teléfono").performTextInput("Pixel")
        compose.onNodeWithText("Entrar").performClick()
        // Entrar with an empty key asks for it.
        waitText("Escribe la clave de la app")
        compose.onNodeWithText("Clave de la app").performTextInput("bad")
        compose.onNodeWithText("Entrar").performClick()
        // A 401 shows as a wrong key.
        waitText("Clave incorrecta")
        compose.onNodeWithText("Clave de la app").performTextReplacement("good")
        compose.onNodeWithText("Entrar").performClick()
        waitText("Real Time Solar")
        assertTrue(container.prefs.current.loggedIn)
        // A successful login stores the session and the phone name typed in the form.
        assertEquals("Pixel", container.prefs.current.deviceName)
    }
}
