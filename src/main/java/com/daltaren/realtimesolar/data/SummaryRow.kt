/*
 * Serializable row pairing a day string with four optional kWh totals, each null when the field is
 * absent.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class SummaryRow(
    val day: String = "",
    val pv_kwh: Double? = null,
    val load_kwh: Double? = null,
    val grid_imp_kwh: Double? = null,
    val batt_dis_kwh: Double? = null
)
