/*
 * Serializable site settings; every property has a default, so decoding tolerates absent fields.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class Site(
    val pvKwp: Double = 5.94, val batteryKwh: Double = 15.0,
    val sunsetTargetSoc: Double = 95.0, val nightReserveSoc: Double = 20.0,
)
