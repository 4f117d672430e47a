/*
 * Serializable pairing of a token with a minute count, via kotlinx.serialization.
 */
package com.daltaren.realtimesolar.data

import kotlinx.serialization.Serializable

@Serializable
data class MuteReq(val token: String, val minutes: Int)
