/*
 * Holds one day's forecast and its recorded PV and load energy as a value that
 * kotlinx.serialization can encode and decode.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys; the nullable fields stay null
 * instead of becoming zero.
 */
@Serializable
data class ForecastDay(
    val date: String = "",
    val sunrise: String = "",
    val sunset: String = "",
    val sunshineHours: Double = 0.0,
    val daylightHours: Double = 0.0,
    val precipProbMax: Double? = null,
    val weatherCode: Int? = null,
    val cloudAvg: Double = 0.0,
    val pvExpectedKwh: Double = 0.0,
    val pvActualKwh: Double? = null,
    val loadActualKwh: Double? = null,
)
