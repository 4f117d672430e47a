package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/** One time-series sample. */
@Serializable
data class SeriesRow(
    val ts: String = "",
    val pv_power: Double? = null,
    val load_power: Double? = null,
    val battery_soc: Double? = null,
)
