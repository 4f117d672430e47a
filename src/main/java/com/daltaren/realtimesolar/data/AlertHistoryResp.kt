/*
 * Decoded alert history reply; absent keys give success true and an empty alerts list.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class AlertHistoryResp(
    val success: Boolean = true,
    val alerts: List<AlertHistoryItem> = emptyList()
)
