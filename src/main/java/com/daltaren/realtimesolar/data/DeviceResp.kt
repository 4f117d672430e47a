/*
 * Decodable response carrying success, optional device details and a push flag.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is missing.
 */
@Serializable
data class DeviceResp(
    val success: Boolean = false,
    val device: DeviceInfo? = null,
    val push: Boolean = false
)
