/*
 * Serializable push test reply; missing fields decode as false or zero.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class PushTestResp(
    val success: Boolean = false,
    val sent: Int = 0,
    val scheduled: Int = 0
)
