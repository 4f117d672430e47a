/*
 * Serializable alerts response whose four fields all have defaults, so a payload missing any of
 * them still decodes.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class AlertsResp(
    val success: Boolean = true,
    val alerts: List<SolarAlert> = emptyList(),
    val telegram: Boolean = false,
    val alarmRules: String? = null
)
