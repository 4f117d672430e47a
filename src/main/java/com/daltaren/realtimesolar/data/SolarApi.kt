/*
 * Declares the Retrofit endpoints for device registration, muting, push tests, alert history, live
 * device data, forecasts and historical data; every method suspends, so callers must run it inside
 * a coroutine.
 */
package com.daltaren.realtimesolar.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Query

interface SolarApi {
    @GET("api/mobile/me")
    suspend fun me(@Query("token") token: String): DeviceResp

    @POST("api/mobile/register")
    suspend fun register(@Body body: RegisterReq): DeviceResp

    @HTTP(method = "DELETE", path = "api/mobile/device", hasBody = true)
    suspend fun unregister(@Body body: TokenReq): BasicResp

    @POST("api/mobile/mute")
    suspend fun mute(@Body body: MuteReq): DeviceResp

    @POST("api/mobile/push/test")
    suspend fun pushTest(@Body body: PushTestReq): PushTestResp

    @GET("api/mobile/alerts/history")
    suspend fun alertHistory(@Query("limit") limit: Int = 100): AlertHistoryResp

    /**
     * Passing null leaves the live parameter out of the URL, since Retrofit skips null query
     * values.
     */
    @GET("api/device")
    suspend fun device(@Query("live") live: Int? = null): DeviceRealtime

    @GET("api/forecast")
    suspend fun forecast(): ForecastBundle

    @GET("api/historical")
    suspend fun summary(
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("tz_offset") tzOffset: Int,
        @Query("mode") mode: String = "summary",
    ): SummaryResp

    /**
     * This method shares its path with summary, and its mode value selects the series response
     * shape.
     */
    @GET("api/historical")
    suspend fun series(
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("resolution") resolution: String = "minute",
        @Query("mode") mode: String = "series",
    ): SeriesResp
}
