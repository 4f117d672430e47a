/*
 * Keeps app settings and an offline response cache in one Preferences DataStore. Reads go through
 * flow, which maps each stored snapshot to Settings and fills absent keys with defaults in
 * toSettings. update runs a caller's transform on those Settings, writes all eleven fields back in
 * one edit, then refreshes current for callers that cannot suspend. The cache methods keep device
 * and forecast JSON with timestamps under separate keys, and clearCache removes only those four
 * keys.
 */
package com.daltaren.realtimesolar.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * The delegate yields one store per process for this file name, so every Prefs instance shares it.
 */
internal val Context.store: DataStore<Preferences> by preferencesDataStore("solar_prefs")

/**
 * Persists the app's settings (server URL, app key, device, mute state) via
 * DataStore, and exposes a [current] snapshot that can be read without
 * suspending.
 */
class Prefs(private val ctx: Context) {

    val flow: Flow<Settings> = ctx.store.data.map(::toSettings)

    // Loaded once by blocking the constructing thread; afterwards it changes only in update, and
    // @Volatile makes that reassignment visible across threads.
    @Volatile
    var current: Settings = runBlocking { flow.first() }
        private set

    suspend fun update(block: (Settings) -> Settings) {
        ctx.store.edit {
            // block gets Settings rebuilt inside the edit transaction, so concurrent updates apply
            // one after another instead of each starting from a stale current.
            val next = block(toSettings(it))
            // Every field is written back, so a new Settings field needs a key here and in
            // toSettings, or its changes are lost.
            it[BASE_URL] = next.baseUrl
            it[APP_KEY] = next.appKey
            it[LOGGED_IN] = next.loggedIn
            it[DEVICE_NAME] = next.deviceName
            it[FCM_TOKEN] = next.fcmToken
            it[MUTED_UNTIL] = next.mutedUntil
            it[LAST_UPDATE_CHECK] = next.lastUpdateCheck
            it[PENDING_UPDATE] = next.pendingUpdate
            it[SEEN_ALERTS] = next.seenAlerts
            it[ALARM_ENABLED] = next.alarmEnabled
            it[WATER_HEATER_MANUAL] = next.waterHeaterOnManually
        }
        current = flow.first()
    }

    // --- offline cache ---------------------------------------------------
    // Last successful responses, stored as JSON together with the time they
    // were saved.

    data class Cached(val json: String, val ts: Long)

    suspend fun cachedDevice(): Cached? {
        val p = ctx.store.data.first()
        val json = p[CACHE_DEVICE] ?: return null
        /**
         * A missing timestamp becomes 0L; only the JSON key decides whether an entry exists.
         */
        return Cached(json, p[CACHE_DEVICE_TS] ?: 0L)
    }

    suspend fun cacheDevice(json: String, ts: Long) {
        // JSON and timestamp are written in one edit, so they stay in step.
        ctx.store.edit {
            it[CACHE_DEVICE] = json
            it[CACHE_DEVICE_TS] = ts
        }
    }

    suspend fun cachedForecast(): Cached? {
        val p = ctx.store.data.first()
        val json = p[CACHE_FORECAST] ?: return null
        return Cached(json, p[CACHE_FORECAST_TS] ?: 0L)
    }

    suspend fun cacheForecast(json: String, ts: Long) {
        ctx.store.edit {
            it[CACHE_FORECAST] = json
            it[CACHE_FORECAST_TS] = ts
        }
    }

    suspend fun clearCache() {
        ctx.store.edit {
            it.remove(CACHE_DEVICE)
            it.remove(CACHE_DEVICE_TS)
            it.remove(CACHE_FORECAST)
            it.remove(CACHE_FORECAST_TS)
        }
    }

    // On a fresh install this gives DEFAULT_URL, empty strings, zero times, no seen alerts,
    // alarmEnabled true and the water heater flag false.
    private fun toSettings(p: Preferences) = Settings(
        baseUrl = p[BASE_URL] ?: DEFAULT_URL,
        appKey = p[APP_KEY] ?: "",
        loggedIn = p[LOGGED_IN] ?: false,
        deviceName = p[DEVICE_NAME] ?: "",
        fcmToken = p[FCM_TOKEN] ?: "",
        mutedUntil = p[MUTED_UNTIL] ?: 0L,
        lastUpdateCheck = p[LAST_UPDATE_CHECK] ?: 0L,
        pendingUpdate = p[PENDING_UPDATE] ?: "",
        seenAlerts = p[SEEN_ALERTS] ?: emptySet(),
        alarmEnabled = p[ALARM_ENABLED] ?: true,
        waterHeaterOnManually = p[WATER_HEATER_MANUAL] ?: false,
    )

    companion object {
        const val DEFAULT_URL = "https://solar-server.example"
        private val BASE_URL = stringPreferencesKey("base_url")
        private val APP_KEY = stringPreferencesKey("app_key")
        private val LOGGED_IN = booleanPreferencesKey("logged_in")
        private val DEVICE_NAME = stringPreferencesKey("device_name")
        private val FCM_TOKEN = stringPreferencesKey("fcm_token")
        private val MUTED_UNTIL = longPreferencesKey("muted_until")
        private val LAST_UPDATE_CHECK = longPreferencesKey("last_update_check")
        private val PENDING_UPDATE = stringPreferencesKey("pending_update")
        private val SEEN_ALERTS = stringSetPreferencesKey("seen_alerts")
        private val ALARM_ENABLED = booleanPreferencesKey("alarm_enabled")
        private val WATER_HEATER_MANUAL = booleanPreferencesKey("water_heater_manual")
        private val CACHE_DEVICE = stringPreferencesKey("cache_device")
        private val CACHE_DEVICE_TS = longPreferencesKey("cache_device_ts")
        private val CACHE_FORECAST = stringPreferencesKey("cache_forecast")
        private val CACHE_FORECAST_TS = longPreferencesKey("cache_forecast_ts")
    }
}
