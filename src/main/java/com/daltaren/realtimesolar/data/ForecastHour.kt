/*
 * Holds one forecast hour: nullable weather values plus pvExpectedW, loadExpectedW and
 * socProjected, encoded with kotlinx.serialization.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes to null, zero, false or an
 * empty start.
 */
@Serializable
data class ForecastHour(
    val start: String = "",
    val gti: Double? = null,
    val cloudCover: Double? = null,
    val cloudLow: Double? = null,
    val cloudMid: Double? = null,
    val cloudHigh: Double? = null,
    val precipProb: Double? = null,
    val temp: Double? = null,
    val weatherCode: Int? = null,
    val isDay: Boolean = false,
    val pvExpectedW: Double = 0.0,
    val loadExpectedW: Double = 0.0,
    val socProjected: Double? = null
)
