package com.daltaren.realtimesolar.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import retrofit2.HttpException

/**
 * Acceso a la API y estado compartido: la lectura en vivo del inversor y la
 * previsión, expuestas como StateFlow.
 */
class Repository(private val ctx: Context, val prefs: Prefs, private val provider: ApiProvider) {

    @Volatile private var cacheLoaded = false

    /** Señal de "reintenta ya" para el bucle de sondeo. */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Timeout de cada intento normal de lectura en vivo. */
    internal var liveTimeoutMs = LIVE_TIMEOUT_MS

    /**
     * Unknown fields are ignored, and invalid values fall back to defaults. This lets both server
     * responses and older cache entries decode.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true; explicitNulls = false }

    private val _live = MutableStateFlow(LiveState())
    val live: StateFlow<LiveState> = _live.asStateFlow()
    private val _forecast = MutableStateFlow(ForecastState())
    val forecast: StateFlow<ForecastState> = _forecast.asStateFlow()

    fun api(): SolarApi = provider.api()

    /** Cliente HTTP compartido del proveedor. */
    val client: OkHttpClient get() = provider.client

    /** Último dato conocido de disco, para que un arranque sin red pinte estado
     *  (marcado como caché). Solo rellena si aún no hay dato en memoria. */
    suspend fun loadCache() {
        // Basta con una lectura.
        if (cacheLoaded) return
        // Set before decoding, so a corrupt cache is not read again.
        cacheLoaded = true
        runCatching {
            prefs.cachedDevice()?.let { cached ->
                val d = json.decodeFromString(DeviceRealtime.serializer(), cached.json)
                // Does not overwrite a reading that a live fetch has already published.
                if (_live.value.inverter == null) _live.value = LiveState(
                    inverter = d.parse(), ac = d.ac,
                    readAt = cached.ts, fetchedAt = cached.ts,
                    connection = Connection.STALE, fromCache = true
                )
            }
        }
        runCatching {
            prefs.cachedForecast()?.let { cached ->
                if (_forecast.value.bundle == null)
                    _forecast.value = ForecastState(json.decodeFromString(ForecastBundle.serializer(), cached.json), cached.ts)
            }
        }
    }

    fun onWifi(): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        // No active network, or no service, counts as mobile and uses the longer interval.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Ethernet is treated like WiFi and uses the short poll interval.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** Traduce un fallo técnico a algo que un humano entienda. */
    fun describe(e: Throwable): String = when (e) {
        is HttpException -> when (e.code()) {
            401 -> "Clave incorrecta"
            503 -> "Inversor no disponible"
            else -> "Error del servidor (HTTP ${e.code()})"
        }
        is SocketTimeoutException -> "Tiempo de espera agotado"
        is UnknownHostException -> "Sin conexión a internet"
        is IOException -> "Sin conexión (${e.message ?: "red"})"
        else -> e.message ?: "Error desconocido"
    }

    /**
     * Una lectura de /device. Devuelve null si salió bien o el mensaje de error.
     * Hasta dos intentos, cada uno con su propio timeout; los fallos de red y
     * los timeouts se reintentan con conexiones nuevas.
     */
    suspend fun fetchLive(force: Boolean = false): String? = withContext(Dispatchers.IO) {
        var err: Exception? = null
        var attempt = 1
        // Attempts 1 and 2 only.
        while (attempt < 3) {
            try {
                // Forzado: pide una lectura nueva y espera más (FORCE_TIMEOUT_MS).
                val d = withTimeout(if (force) FORCE_TIMEOUT_MS else liveTimeoutMs) {
                    api().device(if (force) 1 else null)
                }
                // An empty list counts as a failure and goes to the non-retried branch.
                if (d.dataList.isEmpty()) throw IllegalStateException("Respuesta vacía del inversor")
                val now = System.currentTimeMillis()
                // El momento de la muestra sale de la edad que informa el servidor.
                val sampleTs = now - (d.ageSeconds * 1000).toLong()
                _live.value = LiveState(
                    inverter = d.parse(), ac = d.ac,
                    readAt = sampleTs, fetchedAt = now,
                    nextReadAt = now + (d.nextReadSeconds * 1000).toLong(),
                    connection = if (d.ageSeconds > STALE_AFTER_S) Connection.STALE else Connection.CONNECTED
                )
                // La caché guarda el momento real de la muestra.
                runCatching {
                    // A failed cache write is ignored because the reading is already published.
                    prefs.cacheDevice(json.encodeToString(DeviceRealtime.serializer(), d), sampleTs)
                }
                return@withContext null
            } catch (e: TimeoutCancellationException) {
                // Un timeout propio cuenta como SocketTimeoutException y se
                // reintenta tras descartar las conexiones abiertas.
                err = SocketTimeoutException("timeout"); provider.resetConnections()
            } catch (e: CancellationException) {
                // Cancellation from the caller must propagate and not be turned into an error
                // message.
                throw e
            } catch (e: IOException) {
                err = e; provider.resetConnections()
            } catch (e: Exception) {
                // Anything else, such as an HTTP error or an empty response, is not retried.
                err = e; break
            }
            attempt++
        }
        val s = _live.value
        val msg = describe(err ?: IOException("red"))
        _live.value = s.copy(
            connection = if (s.inverter != null) Connection.STALE else Connection.OFFLINE,
            error = msg
        )
        msg
    }

    suspend fun fetchForecast(): Boolean = withContext(Dispatchers.IO) {
        try {
            val b = api().forecast()
            val now = System.currentTimeMillis()
            _forecast.value = ForecastState(b, now)
            runCatching { prefs.cacheForecast(json.encodeToString(ForecastBundle.serializer(), b), now) }
            // Prunes seen alert ids to those still present in the forecast. It only writes when
            // some id has disappeared.
            val ids = _forecast.value.alerts.map { it.key }.toSet()
            if (!ids.containsAll(prefs.current.seenAlerts))
                prefs.update { it.copy(seenAlerts = it.seenAlerts intersect ids) }
            true
        } catch (e: CancellationException) { throw e }
        catch (_: Exception) { false }
    }

    /** Sondeo continuo de la lectura en vivo y, cada cierto tiempo, de la previsión. */
    suspend fun pollLoop() {
        provider.resetConnections()
        // Drops any wake signal left from an earlier run so the first wait is not cut short.
        wake.tryReceive()

        // Cuando el teléfono cambia de red se repite el intento enseguida en vez
        // de esperar hasta el final de la espera. Se ignora el aviso de la red
        // que ya estaba activa al arrancar.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val netWatcher = cm?.let {
            NetworkWatcher(it) {
                // Las conexiones abiertas eran de la red anterior: se descartan.
                provider.resetConnections()
                // trySend never suspends on a conflated channel.
                wake.trySend(Unit)
            }
        }
        netWatcher?.start()
        var lastForecastMs = 0L
        var fails = 0
        try { while (true) {
            // While logged out, nothing is fetched; it checks again every second.
            if (!prefs.current.loggedIn) { delay(1000); continue }

            val err = fetchLive()
            fails = if (err == null) 0 else fails + 1
            val now = System.currentTimeMillis()
            if (now - lastForecastMs >= FORECAST_EVERY_MS) {
                val ok = fetchForecast()
                // Si falla, se vuelve a intentar en 30 s.
                lastForecastMs = if (ok) now else (now - FORECAST_EVERY_MS + POLL_MOBILE_MS)
            }
            // Waits for the computed delay or a wake signal, whichever comes first. Because the
            // channel is conflated, several signals count as one.
            withTimeoutOrNull(nextPollDelay(fails, onWifi())) { wake.receive() }
        } } finally { netWatcher?.stop() }
    }

    private class NetworkWatcher(
        private val cm: ConnectivityManager,
        private val onChange: () -> Unit,
    ) : ConnectivityManager.NetworkCallback() {
        @Volatile private var known: Network? = null
        fun start() {
            known = runCatching { cm.activeNetwork }.getOrNull()
            // If registration fails, the loop still works on timed waits alone.
            runCatching { cm.registerDefaultNetworkCallback(this) }
        }
        fun stop() { runCatching { cm.unregisterNetworkCallback(this) } }
        override fun onAvailable(n: Network) {
            // known is set in start() before registering, so the callback for the already active
            // network is ignored.
            if (n != known) { known = n; onChange() }
        }
        /**
         * Forgetting a lost network means its return counts as a change.
         */
        override fun onLost(n: Network) { if (n == known) known = null }
    }

    suspend fun login(urlIn: String, key: String, name: String): String? = withContext(Dispatchers.IO) {
        var u = urlIn.trim().trimEnd('/')
        if (u.isEmpty()) u = "https://inverter-server.example"
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
        if (key.isBlank()) return@withContext "Escribe la clave de la app"

        // Settings are saved before verification. loggedIn only becomes true if the call succeeds.
        prefs.update { it.copy(baseUrl = u, appKey = key.trim(), deviceName = name.trim()) }
        try {
            api().me("none")
            prefs.update { it.copy(loggedIn = true) }
            null
        } catch (e: Exception) {
            describe(e)
        }
    }

    /**
     * Da de baja el token de notificaciones en el servidor y borra la sesión
     * local junto con la caché.
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        // Un fallo del servidor no impide cerrar la sesión local.
        val token = prefs.current.fcmToken
        if (token.isNotEmpty()) runCatching { api().unregister(TokenReq(token)) }
        // baseUrl and deviceName are kept so the next login can reuse them.
        prefs.update { it.copy(loggedIn = false, appKey = "", mutedUntil = 0L, pendingUpdate = "") }
        runCatching { prefs.clearCache() }
        _live.value = LiveState()
        _forecast.value = ForecastState()
    }

    /** El servidor devuelve la marca de silencio ya calculada. */
    suspend fun mute(minutes: Int): String? = withContext(Dispatchers.IO) {
        val token = prefs.current.fcmToken
        if (token.isEmpty()) return@withContext "Este teléfono aún no tiene token de notificaciones"
        try {
            val res = api().mute(MuteReq(token, minutes))
            val until = res.device?.mutedUntil?.let {
                // A missing or unparseable date stores 0.
                runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
            } ?: 0L
            prefs.update { it.copy(mutedUntil = until) }
            null
        } catch (e: Exception) { describe(e) }
    }

    /**
     * Pide al servidor un push de prueba de la alarma a este móvil, con
     * `delaySec` segundos de retraso.
     */
    suspend fun testAlarmPush(delaySec: Int): String? = withContext(Dispatchers.IO) {
        val token = prefs.current.fcmToken
        if (token.isEmpty()) return@withContext "Este teléfono aún no tiene token de notificaciones"
        try {
            api().pushTest(PushTestReq(token, alarm = true, delay = delaySec))
            null
        } catch (e: Exception) { describe(e) }
    }

    /**
     * Consulta la última versión publicada como mucho cada 6 h (o siempre con
     * `force`). Devuelve la versión solo si es más nueva que la instalada.
     */
    suspend fun checkUpdateIfDue(force: Boolean = false): AppRelease? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // 6 h is 21,600,000 ms.
        if (!force && now - prefs.current.lastUpdateCheck < 6 * 3_600_000L) return@withContext null
        // Si falla, NO se guarda la hora de la consulta.
        val release = runCatching { Updater.fetch(client) }.getOrNull() ?: return@withContext null
        val newer = release.versionCode > Updater.currentCode(ctx)
        // pendingUpdate is cleared when the published version is not newer.
        prefs.update { it.copy(lastUpdateCheck = now, pendingUpdate = if (newer) release.versionName else "") }
        release.takeIf { newer }
    }

    companion object {
        /** Timeout de un intento normal de lectura en vivo. */
        const val LIVE_TIMEOUT_MS = 8_000L

        /** Edad, en segundos, a partir de la cual la lectura se da por vieja. */
        const val STALE_AFTER_S = 90.0

        /** Intervalo base del sondeo en WiFi y en datos móviles. */
        const val POLL_WIFI_MS = 5_000L
        const val POLL_MOBILE_MS = 30_000L

        /** Timeout de una lectura forzada. */
        const val FORCE_TIMEOUT_MS = 25_000L

        /** Cada cuánto se pide la previsión. */
        const val FORECAST_EVERY_MS = 120_000L

        /** Primera espera tras un fallo; se dobla con cada fallo seguido. */
        const val RETRY_FIRST_MS = 2_000L

        /** Tras fallos seguidos la espera empieza corta y crece, sin pasar del
         *  intervalo base. */
        fun nextPollDelay(failures: Int, wifi: Boolean): Long {
            val base = if (wifi) POLL_WIFI_MS else POLL_MOBILE_MS
            if (failures <= 0) return base
            // Worked example: each consecutive failure doubles the wait from 2 s, and the shift is
            // capped at 4 (32 s). On WiFi that gives 2, 4, 5, 5 s. On mobile it gives 2, 4, 8, 16,
            // 30 s. The wait never exceeds the base interval.
            return minOf(base, RETRY_FIRST_MS shl minOf(failures - 1, 4))
        }
    }
}
