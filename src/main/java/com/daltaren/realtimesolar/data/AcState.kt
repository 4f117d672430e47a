package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves any field
 * out.
 */
@Serializable
data class AcState(
    val power: Boolean = false,
    val mode: String? = null,
    val temp: Int? = null,
    val auto: Boolean = false,
    val irActive: Boolean = false,
    val paused: Boolean = false,
    val pausedUntil: String? = null,
    val reason: String? = null,
    val since: String? = null,
    val ageSeconds: Double = 0.0,
    val stale: Boolean = false,
    val tabletBattery: Int? = null,
    val tabletCharging: Boolean? = null,
) {
    /**
     * Computed on each read and never serialized. It is true only when power is on and mode is
     * exactly "cool" (case-sensitive), so a null mode gives false.
     */
    val isCooling: Boolean get() = power && mode == "cool"
}
