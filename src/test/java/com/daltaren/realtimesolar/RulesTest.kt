/*
 * Checks the repository's rules directly, without launching any screen. It covers the poll delay
 * after failures, one retry of a timed-out live read, marking old readings stale, the six-hour
 * update check, and alert ordering with pruning of seen alerts. It also covers storing a mute time
 * and turning alarm push data into a payload and back. Each test works on the repository and prefs
 * from the test container, so its later steps see the state its earlier steps left.
 */
package com.daltaren.realtimesolar

import android.os.Bundle
import com.daltaren.realtimesolar.data.Connection
import com.daltaren.realtimesolar.data.Repository
import com.daltaren.realtimesolar.push.AlarmPayload
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the app rests on: back-off, retries, staleness, the update schedule, alerts, mute, payloads. */
class RulesTest : AppTest() {
    private val repo get() = container.repo
    private val prefs get() = container.prefs

    @Test fun pollBackOffDoublesFromTwoSecondsWithinTheBaseInterval() {
        // The argument counts consecutive failures. With none the base wait is used; after that
        // the wait is 2 s doubled per failure, capped by the base. On wifi that is 2 s, 4 s, then
        // 8 s cut to 5 s; off wifi it is 2, 4, 8 and 16 s, then 32 s cut to 30 s.
        assertEquals(listOf(5_000L, 2_000, 4_000, 5_000), (0..3).map { Repository.nextPollDelay(it, wifi = true) })
        assertEquals(listOf(2_000L, 4_000, 8_000, 16_000, 30_000, 30_000), (1..6).map { Repository.nextPollDelay(it, wifi = false) })
    }

    @Test fun liveReadRetriesATimeoutOnceButNotServerErrors() = runBlocking {
        // A short timeout makes the unanswered first request fail quickly.
        repo.liveTimeoutMs = 1_000
        var calls = 0
        routes["/api/device"] = {
            if (++calls == 1) MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
            else MockResponse().setBody(deviceJson(ageSeconds = 120.0))
        }
        // null means success: the second attempt got the reading.
        assertNull(repo.fetchLive())
        assertEquals(2, calls)
        // Older than 90 s: shown, but as stale.
        assertEquals(Connection.STALE, repo.live.value.connection)
        // A 503 gives its message at once and is not retried, so only one request reaches the
        // server.
        json("/api/device", "{}", 503)
        requests.clear()
        assertEquals("Inversor no disponible", repo.fetchLive())
        assertEquals(1, requests.size)
        json("/api/device", """{"dataList":[]}""")
        // An empty list is refused, and the earlier reading is kept.
        assertEquals("Respuesta vacía del inversor", repo.fetchLive())
        assertEquals(87.0, repo.live.value.inverter!!.batterySoc, 0.0)
    }

    @Test fun updateCheckIsDueEverySixHoursAndOnlyANewerVersionCounts() = runBlocking {
        json("/api/mobile/app/latest", """{"versionCode":2,"versionName":"2.0"}""")
        assertEquals("2.0", repo.checkUpdateIfDue()?.versionName)
        assertEquals("2.0", prefs.current.pendingUpdate)
        json("/api/mobile/app/latest", """{"versionCode":1,"versionName":"1.0"}""")
        // The check is not due again yet: it returns null and leaves the pending version alone,
        // unlike the forced run below, which fetches version 1, finds it not newer and clears it.
        assertNull(repo.checkUpdateIfDue())
        assertEquals("2.0", prefs.current.pendingUpdate)
        assertNull(repo.checkUpdateIfDue(force = true))
        assertEquals("", prefs.current.pendingUpdate)
        // An old last-check time makes the check due; a failed check returns null and does not
        // move that time, so the next call tries again.
        prefs.update { it.copy(lastUpdateCheck = 1L) }
        json("/api/mobile/app/latest", "{}", 500)
        assertNull(repo.checkUpdateIfDue())
        assertEquals(1L, prefs.current.lastUpdateCheck)
    }

    @Test fun forecastOrdersAlertsBySeverityAndForgetsSeenOnesThatAreGone() = runBlocking {
        prefs.update { it.copy(seenAlerts = setOf("a", "gone")) }
        json("/api/forecast", forecastJson(alerts = """[{"key":"a","severity":"warning"},{"key":"b","severity":"critical"},{"key":"c"}]"""))
        // Seen keys no longer among the alerts are dropped, and alerts sort critical, then
        // warning, then those without a severity; b and c are unseen, so two are unread.
        assertTrue(repo.fetchForecast())
        assertEquals(setOf("a"), prefs.current.seenAlerts)
        assertEquals(listOf("b", "a", "c"), repo.forecast.value.alerts.map { it.key })
        assertEquals(2, repo.forecast.value.unread(prefs.current.seenAlerts))
    }

    @Test fun muteStoresTheServersTimeOrZero() = runBlocking {
        loggedIn("tok")
        json("/api/mobile/mute", """{"device":{"mutedUntil":"2030-01-01T07:00:00-05:00"}}""")
        // mute returns null on success and stores the server's time as epoch millis; a time that
        // does not parse stores 0.
        assertNull(repo.mute(60))
        assertEquals(OffsetDateTime.parse("2030-01-01T07:00:00-05:00").toInstant().toEpochMilli(), prefs.current.mutedUntil)
        json("/api/mobile/mute", """{"device":{"mutedUntil":"pronto"}}""")
        assertNull(repo.mute(60))
        assertEquals(0L, prefs.current.mutedUntil)
    }

    @Test fun alarmPayloadFromAPushAndThroughABundle() {
        // 1450.7 W is cut to 1450, not rounded; "x" gives no level; "0" means no grid; the
        // test_alarm key marks a test; with no kind given the kind is drain; the fixed timestamp
        // is not fresh.
        val p = AlarmPayload.fromData(mapOf("key" to "test_alarm", "batt_w" to "1450.7", "soc" to "x", "grid" to "0", "ts" to "2026-01-01T10:00:00Z"))
        assertEquals(1450, p.battW)
        assertNull(p.soc)
        assertEquals(false, p.grid)
        assertTrue(p.test)
        assertEquals(AlarmPayload.KIND_DRAIN, p.kind)
        assertFalse(p.fresh)
        // A payload survives a trip through a Bundle unchanged, and an empty Bundle gives null.
        assertEquals(p, AlarmPayload.from(p.toBundle()))
        assertNull(AlarmPayload.from(Bundle()))
    }
}
