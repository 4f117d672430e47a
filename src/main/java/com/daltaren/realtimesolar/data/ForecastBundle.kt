/*
 * Pairs an optional forecast with optional alerts as one serializable value.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when either key is missing.
 */
@Serializable
data class ForecastBundle(
    val forecast: Forecast? = null,
    val alerts: AlertsResp? = null
)
