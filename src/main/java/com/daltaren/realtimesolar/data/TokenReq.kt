package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

/**
 * Body of the device's unregistration: only the push token.
 */
@Serializable
data class TokenReq(val token: String)
