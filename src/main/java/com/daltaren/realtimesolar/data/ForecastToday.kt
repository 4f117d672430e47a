/*
 * Holds one day's solar forecast, decoded with kotlinx.serialization; every field defaults to
 * null, so input lacking any of these keys still decodes.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * Dates and times stay as raw strings and are not parsed here.
 */
@Serializable
data class ForecastToday(
    val date: String? = null,
    val pvRemainingKwh: Double? = null,
    val dailyLoadKwh: Double? = null,
    val socNow: Double? = null,
    val beforeSunset: Boolean? = null,
    val socAtSunset: Double? = null,
    val fullAt: String? = null,
    val maxAvgLoadW: Double? = null,
    val expectedAvgLoadW: Double? = null,
    val nextSunrise: String? = null,
    val socAtSunrise: Double? = null,
    val socAtSunsetTomorrow: Double? = null,
    val surplus: Surplus? = null,
)
