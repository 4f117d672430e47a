package com.daltaren.realtimesolar

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.daltaren.realtimesolar.data.Settings
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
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

    @After fun stopServer() = server.shutdown()

    fun json(path: String, body: String, code: Int = 200) {
        routes[path] = { MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body) }
    }

    fun loggedIn(token: String = "") = runBlocking {
        container.prefs.update { it.copy(loggedIn = true, appKey = "key", deviceName = "Pixel", fcmToken = token) }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** The next request to [path], waiting for it. */
    fun request(path: String): RecordedRequest {
        while (true) {
            val r = requests.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no request to $path")
            if (r.requestUrl!!.encodedPath == path) return r
        }
    }

    fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitDesc(desc: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()
    }
}
