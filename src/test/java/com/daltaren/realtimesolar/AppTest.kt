package com.daltaren.realtimesolar

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daltaren.realtimesolar.data.Settings
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the app's tests: the app from its start under Robolectric, against a MockWebServer that
 * plays the solar server (answers by path, from what each test sets).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    val server = MockWebServer()
    /** Path (without query) -> answer. */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = LinkedBlockingQueue<RecordedRequest>()

    val app: SolarApp get() = ApplicationProvider.getApplicationContext()
    val container get() = app.container

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val route = routes[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
                return route(request)
            }
        }
        server.start()
        // DataStore lives as long as the process: every test starts from a fresh state.
        runBlocking {
            container.prefs.update { Settings(baseUrl = server.url("/").toString().trimEnd('/')) }
            container.prefs.clearCache()
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closing the activities ends their poll loops before the next test. */
    @After fun stop() {
        scenarios.forEach { it.close() }
        server.shutdown()
    }

    fun json(path: String, body: String, code: Int = 200) {
        routes[path] = { MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body) }
    }

    fun loggedIn(token: String = "") = runBlocking {
        container.prefs.update { it.copy(loggedIn = true, appKey = "key", deviceName = "Pixel", fcmToken = token) }
    }

    fun openSettings() {
        waitDesc("Ajustes")
        compose.onNodeWithContentDescription("Ajustes").performClick()
        waitText("Ajustes / Más")
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    /** The next request to [path], waiting for it (the main looper runs meanwhile). */
    fun request(path: String): RecordedRequest {
        var found: RecordedRequest? = null
        until {
            while (found == null) {
                val r = requests.poll() ?: break
                if (r.requestUrl!!.encodedPath == path) found = r
            }
            found != null
        }
        return found!!
    }

    /** Waits for [condition], running the main looper meanwhile (Dispatchers.Main posts there). */
    fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun waitText(text: String) = until {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitDesc(desc: String) = until {
        compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()
    }
}

/** A reading of GET api/device: SOC 87 %, 2.400 W of sun, 900 W of load, 520 W into the battery. */
fun deviceJson(ageSeconds: Double = 3.0) = """{"success":true,"deviceState":1,"ageSeconds":$ageSeconds,"nextReadSeconds":5,
 "dataList":[{"key":"B_left_cap1","value":"87"},{"key":"PVTP","value":"2400"},{"key":"E_Puse_t1","value":"900"},
  {"key":"B_V1","value":"52"},{"key":"B_C1","value":"-10"},{"key":"INV_ST1","value":"Normal"}],
 "ac":{"power":true,"mode":"cool","temp":24}}"""

/** GET api/forecast: today and tomorrow, the SOC expected at sunset and the active alerts. */
fun forecastJson(socAtSunset: Int = 97, alerts: String = "[]") = """{"forecast":{"success":true,
 "site":{"sunsetTargetSoc":95},"today":{"date":"2026-12-16","beforeSunset":true,"socAtSunset":$socAtSunset,"pvRemainingKwh":6.5},
 "days":[{"date":"2026-12-16","pvExpectedKwh":20.1,"sunshineHours":7.5},{"date":"2026-12-17","pvExpectedKwh":12.3,"sunshineHours":3.25}]},
 "alerts":{"success":true,"alerts":$alerts}}"""
