package com.daltaren.realtimesolar.data

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Builds (and caches) the Retrofit [SolarApi] against the currently
 *  configured base URL. Rebuilds only when the URL changes. */
class ApiProvider(private val prefs: Prefs) {

    // Lenient JSON: unknown / missing fields must not throw.
    private val json = Json {
        ignoreUnknownKeys = true
        // Null or unknown values for non-null fields fall back to their declared defaults.
        coerceInputValues = true
        isLenient = true
        explicitNulls = false
    }

    /** Shared engine (pool). Adds the X-App-Key header when a key is set. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val key = prefs.current.appKey
            val req = if (key.isNotEmpty())
                chain.request().newBuilder().header("X-App-Key", key).build()
            else chain.request()
            chain.proceed(req)
        }
        .build()

    @Volatile private var cached: Pair<String, SolarApi>? = null

    /** Evicts all pooled connections so that later requests open fresh ones. */
    fun resetConnections() {
        client.connectionPool.evictAll()
    }

    /** Returns the API bound to the current base URL (lazily rebuilt). */
    fun api(): SolarApi {
        val base = prefs.current.baseUrl.trimEnd('/') + "/"
        val hit = cached
        if (hit != null && hit.first == base) return hit.second
        val api = Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(SolarApi::class.java)
        // Concurrent callers may each build an instance; the last write stays cached.
        cached = base to api
        return api
    }
}
