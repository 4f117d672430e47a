/*
 * Serializable reply holding one success flag, which stays false when the key is missing.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class BasicResp(val success: Boolean = false)
