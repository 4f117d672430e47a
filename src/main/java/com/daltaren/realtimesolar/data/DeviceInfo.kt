/*
 * Serializable device metadata; every field defaults to null, so keys missing from the input
 * decode as null.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val name: String? = null,
    val model: String? = null,
    val appVersion: String? = null,
    val mutedUntil: String? = null,
    val registeredAt: String? = null
)
